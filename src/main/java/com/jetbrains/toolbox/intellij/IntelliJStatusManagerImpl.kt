/*
 * Tracks a status for every tool channel and asks running IDE instances to shut down. The status
 * flow watches the tool model for newly added channel ids, starts one listener per id, and folds
 * each (id, status) pair into a map shared lazily in the given scope. Each listener re-runs
 * whenever the channel's state or the set of discovery connections changes. It sends a
 * ToolStatusRequest only when no connection matches the tool's installation directory. Requests go
 * to the main response manager first and reach the frontend one only when the first yields null.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.IntelliJStatusJson
import com.jetbrains.toolbox.tools.model.toToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import okio.Path.Companion.toPath

@Suppress("BlockingMethodInNonBlockingContext")
class IntelliJStatusManagerImpl(
    private val toolManager: ToolManager,
    private val intelliJResponseManager: IntelliJResponseManager,
    private val frontendIntelliJResponseManager: IntelliJResponseManager,
    scope: CoroutineScope,
    internal val discoveryService: DiscoveryService,
    internal val backgroundTaskScheduler: BackgroundTaskScheduler
) : IntelliJStatusManager {
    /**
     * The first runningFold pairs the previous and current key sets. For keys {A} then {A,B}, the
     * pairs (∅,∅), (∅,{A}) and ({A},{A,B}) yield nothing, a listener for A, and a listener for B.
     * The outer runningFold lets a later pair replace an earlier one for the same id.
     */
    override val status = channelFlow<Pair<ChannelId, IntelliJStatusJson?>> {
        toolManager.model
            .map { it.keys }
            .distinctUntilChanged()
            .runningFold(Pair(emptySet<ChannelId>(), emptySet<ChannelId>())) { acc, new ->
                acc.second to new
            }
            // Only the channel ids that were not present in the previous model state
            .map { (old, new) -> new - old }
            .filterNot { it.isNullOrEmpty() }
            .collect { channelIds ->
                channelIds.forEach { channelId ->
                    listenToToolStatus(channelId)
                }
            }
    }
        .runningFold<Pair<ChannelId, IntelliJStatusJson?>, Map<ChannelId, IntelliJStatusJson?>>(mapOf()) { acc, new ->
            acc + new
        }
        .stateIn(scope, SharingStarted.Lazily, mapOf())

    /**
     * The order here is the fallback order used by intellijResponseManager.
     */
    private val responseManagers: Flow<IntelliJResponseManager> =
        flowOf(intelliJResponseManager, frontendIntelliJResponseManager)

    /**
     * The flow is cold and sequential, so func runs on the frontend manager only if the main one
     * returned null. The result is null when both return null. Exceptions thrown by func, such as
     * TooManyRequestsException, reach the caller.
     */
    internal suspend fun <T> intellijResponseManager(func: suspend IntelliJResponseManager.() -> T): T? =
        responseManagers
            .map { func(it) }
            .firstOrNull { it != null }

    private fun ProducerScope<Pair<ChannelId, IntelliJStatusJson?>>.listenToToolStatus(channelId: ChannelId) {
        // A channel without a state flow gets no listener and never appears in the status map.
        val channelFlow = toolManager.channelState[channelId] ?: return
        // The listener is launched in the producer scope, so it runs as long as the status flow is
        // being collected.
        launch {
            // collectLatest cancels the previous combine when the channel state changes, so a
            // result computed for an older state is not sent.
            channelFlow.collectLatest { channelState ->
                flowOf(Unit)
                    .combine(discoveryService.activeConnections) { _, connections ->
                        val toolInstance = (channelState as ChannelState.HoldsInstalledTool).toToolInstance()
                        val toolConnection = connections.firstOrNull {
                            // Tools are matched to connections by comparing installation directory
                            // paths.
                            it.intelliJToolInformation?.installationDirectory?.toPath() == toolInstance.channel.installationDirectory
                        }
                        // A tool already connected through discovery needs no status request
                        if (toolConnection != null) {
                            // Sending a null status replaces any earlier status for this channel
                            // in the map.
                            channelId to null
                        } else {
                            try {
                                val info = intellijResponseManager { sendNotification(ToolStatusRequest(toolInstance)) }
                                channelId to info
                            } catch (e: IntelliJResponseManager.TooManyRequestsException) {
                                // A throttled request becomes null, which collect drops, so the
                                // map keeps the last known status.
                                null
                            }
                        }
                    }
                    .collect {
                        if (it != null)
                            send(it)
                    }
            }
        }
    }


    override suspend fun shutdown(channelId: ChannelId): Boolean {
        // An unknown channel, or an entry with no tool instance, throws instead of returning
        // false.
        val toolInstance = toolManager.model.value[channelId]?.toToolInstanceOrNull() ?: throw UnsupportedOperationException()
        try {
            intellijResponseManager { sendNotification(ShutdownRequest(toolInstance)) }
        } catch (e: IntelliJResponseManager.TooManyRequestsException) {
            return false
        }
        // This returns true even when both managers returned null; only throttling gives false.
        return true
    }

}
