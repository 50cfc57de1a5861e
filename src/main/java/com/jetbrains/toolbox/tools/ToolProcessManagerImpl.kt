/*
 * Each launch builds a LocalToolProcess that owns a state machine and a coroutine in the shared
 * scope. The coroutine reacts to each new state by asking the workers for an event and feeding it
 * back, so the machine drives itself until Terminated. Once a state carries a pid, a second
 * coroutine waits for the OS process to end and sends Exit. The _processes set is the one record
 * of live processes here: launch adds to it, termination removes from it, and legacy statuses look
 * processes up in it by pid.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Launches local tools and follows each process through its state machine: the workers do the
 * work of each state, the process's exit ends it, and a finished process leaves the list.
 */
class ToolProcessManagerImpl(
    private val workers: ToolProcessStateWorkers,
    private val coroutineScope: CoroutineScope,
) : AbstractToolProcessManager(coroutineScope) {
    /**
     * Only this class writes the set; readers get the read-only view below.
     */
    private val _processes = MutableStateFlow<Set<ToolProcess>>(emptySet())
    override val processes: StateFlow<Set<ToolProcess>> = _processes.asStateFlow()

    /**
     * Inner so it can reach _processes, workers and the scope of the manager.
     */
    private inner class LocalToolProcess : ToolProcess {
        val machine: StateMachine<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable> =
            toolProcessStateMachine()
        override val state: StateFlow<ToolProcessState> get() = machine.state
        private var exitWatcher: Job? = null

        // Starts when the object is built. collectLatest cancels the work for a state as soon as
        // the machine moves on, so only the newest state's worker runs; since StateFlow conflates,
        // a state that is replaced quickly may never be worked at all.
        val job = coroutineScope.launch {
            machine.state.collectLatest { state ->
                if (state is ToolProcessState.Terminated) {
                    // Leaves the tracked set and then cancels its own collector, because a
                    // terminated machine gives no more work.
                    _processes.update { it - this@LocalToolProcess }
                    this@launch.cancel()
                    return@collectLatest
                }
                // Called for every state that has a pid; watchExit returns early once a watcher
                // exists, so the first pid seen is the only one watched.
                state.pidOrNull?.let(::watchExit)
                // Cancellation is rethrown so collectLatest can stop stale work. Any other failure
                // becomes a Failure event instead of ending the collector. A null event means
                // there is nothing to do until the next state.
                val event = try {
                    workers.work(state)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Logger.warn(e, "Tool process worker failed in $state")
                    ToolProcessEvent.Failure(e)
                } ?: return@collectLatest
                process(event)
            }
        }

        // The machine may throw IllegalStateException for an event it cannot take in its current
        // state. The event is logged and dropped, so neither the collector nor the exit watcher
        // dies on it.
        fun process(event: ToolProcessEvent) {
            try {
                machine.process(event)
            } catch (e: IllegalStateException) {
                Logger.info("Cannot process $event: ${e.message}")
            }
        }

        private fun watchExit(pid: Pid) {
            if (exitWatcher != null) return
            // An empty handle means the OS has no such process, so it has already ended and Exit
            // is sent at once.
            val handle = ProcessHandle.of(pid.value).orElse(null) ?: return process(ToolProcessEvent.Exit(pid))
            exitWatcher = coroutineScope.launch {
                // onExit gives a CompletableFuture; await suspends the coroutine instead of
                // blocking a thread.
                handle.onExit().await()
                process(ToolProcessEvent.Exit(pid))
            }
        }

        override suspend fun shutdown(forced: Boolean) {
            machine.queue(ToolProcessEvent.Request.Shutdown(forced))
        }
    }

    override suspend fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        projectPath: String?,
        launchArguments: List<String>?,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?,
        handleOut: ProcessOutputHandler?,
        handleErr: ProcessOutputHandler?,
        toolParametersOverride: ToolParameters?,
    ): ToolProcess {
        // Added to the set before Launch is sent, so lookups can find it as soon as its state
        // carries a pid.
        val process = LocalToolProcess()
        _processes.update { it + process }
        // Returns without waiting for the launch to happen; callers follow it through the
        // process's state.
        process.process(ToolProcessEvent.Launch(channelId, projectPath, runAs, launchArguments, handleOut, handleErr, toolParametersOverride))
        return process
    }

    /**
     * A status goes to the process it comes from; one from a process not followed is dropped.
     */
    override fun onLegacyStatus(event: ToolProcessEvent.LegacyStatus) {
        // The first tracked local process whose current state carries this pid gets the event; a
        // process with no pid yet never matches.
        val pid = Pid(event.pid)
        _processes.value.filterIsInstance<LocalToolProcess>().firstOrNull { it.state.value.pidOrNull == pid }?.process(event)
            ?: Logger.debug { "Status from a process that is not followed: $pid" }
    }

    /**
     * A pid with no live OS process is skipped and counts as ended, so an empty list gives true.
     * The loop polls every 100 ms; with the default 10 s that is about 100 checks before false.
     */
    override suspend fun destroy(pids: List<Pid>, forced: Boolean, timeout: Duration): Boolean {
        val handles = pids.mapNotNull { ProcessHandle.of(it.value).orElse(null) }
        handles.forEach { if (forced) it.destroyForcibly() else it.destroy() }
        return withTimeoutOrNull(timeout) {
            while (handles.any { it.isAlive }) delay(100.milliseconds)
            true
        } ?: false
    }
}
