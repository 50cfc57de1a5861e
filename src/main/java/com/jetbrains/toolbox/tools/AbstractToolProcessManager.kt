/*
 * Derives reactive views from the `processes` flow of tool processes: status maps per channel and
 * per project, sets of processes matching a channel or PIDs, and per-channel monitor lists. Each
 * derived flow uses transformLatest, so a new process set cancels the work started for the
 * previous one. Per-process state flows are combined, so a state change in any one process re-runs
 * the filter. The two status maps are shared in the given scope. The find methods read only the
 * current snapshot.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.manager.tool.ToolStatus
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import com.jetbrains.toolbox.tools.model.pidOrNull
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.transformLatest

/**
 * Subclasses supply `processes` and the per-set status flows, and `coroutineScope` hosts the
 * shared status flows.
 */
abstract class AbstractToolProcessManager(
    private val coroutineScope: CoroutineScope
) : ToolProcessManager {

    /**
     * Lazy, so a subclass's `processes` is not read while this base class is still being
     * constructed. WhileSubscribed stops the upstream once the last collector leaves, and a replay
     * of 1 hands late collectors the latest map.
     */
    private val channelStatus: SharedFlow<Map<ChannelId, ToolStatus>> by lazy {
        processes.transformLatest { processes -> emitAll(getStatusPerChannelForProcesses(processes)) }
            .distinctUntilChanged()
            .shareIn(coroutineScope, SharingStarted.WhileSubscribed(), 1)
    }

    private val projectStatus: SharedFlow<Map<ProjectId, ProjectStatus>> by lazy {
        processes.transformLatest { processes -> emitAll(getStatusPerProjectForProcesses(processes)) }
            .distinctUntilChanged()
            .shareIn(coroutineScope, SharingStarted.WhileSubscribed(), 1)
    }

    /**
     * Every call returns the same shared instance, so all collectors use one upstream.
     */
    override val statusPerChannel: Flow<Map<ChannelId, ToolStatus>> get() = channelStatus

    override val statusPerProject: Flow<Map<ProjectId, ProjectStatus>> get() = projectStatus

    /**
     * Retrieves a [ToolProcess] by PID or null if no such process exists.
     */
    override suspend fun findByPid(pid: Pid): ToolProcess? = processes.value.find { it.state.value.pidOrNull == pid }

    /**
     * Retrieves a [ToolProcess] by channelId or null if no such process exists.
     */
    override suspend fun findByChannelId(channelId: ChannelId): ToolProcess? =
        processes.value.find { it.state.value.channelIdOrNull == channelId }

    /**
     * Returns the processes whose channelId matches the input `channelId`.
     */
    override fun getProcessesForChannel(channelId: ChannelId): Flow<Set<ToolProcess>> {
        // Pairing each state with its process lets the combined result map back to processes.
        return processes.transformLatest { processes ->
            emitAll(processes.map { process -> process.state.map { state -> process to state } }
                .run {
                    // A combine over no flows would never emit, so an explicit empty set tells
                    // collectors that nothing matches.
                    if (isEmpty()) {
                        flowOf(emptySet())
                    } else {
                        combine(this) {
                            // With A on c1 and B on c2, querying c1 yields {A}. If B's state moves
                            // to c1, the combine emits {A, B}.
                            it.filter { it.second.channelIdOrNull == channelId }
                                .map { it.first }
                                .toSet()
                        }
                    }
                })
        }
    }

    override fun getProcessesForPids(pids: Set<Pid>): Flow<Set<ToolProcess>> {
        return processes.transformLatest { processes ->
            emitAll(processes
                .map { process -> process.state.map { state -> process to state } }
                .run {
                    if (isEmpty()) {
                        flowOf(emptySet())
                    } else {
                        combine(this) {
                            // A state without a PID gives null, which never matches an entry in
                            // `pids`.
                            it.filter { (_, state) -> state.pidOrNull in pids }
                                .map { (process, _) -> process }
                                .toSet()
                        }
                    }
                })
        }
    }

    /**
     * Reuses the channel filter and rebuilds the combination whenever the matching set changes.
     */
    open suspend fun getMonitor(channelId: ChannelId): Flow<List<ToolRemoteDevStatus>> {
        return getProcessesForChannel(channelId).transformLatest { processes ->
            emitAll(processes.map { it.state }
                .run {
                    // As with combine, an empty array could leave collectors without any value, so
                    // a single empty list is emitted instead.
                    if (isEmpty()) {
                        SingleStateFlow(emptyList<ToolRemoteDevStatus>())
                    } else {
                        combineMonitorStates(toTypedArray())
                    }
                })
        }
    }
}
