/*
 * Terminates a tracked tool process and turns the outcome into a process event. handle attaches to
 * the pid. It then either destroys the process forcibly or calls gracefulShutdown.
 * gracefulShutdown picks a shutdown service by looking up the channel in the tool manager's model
 * and the pid in the discovery status map. A false result or any thrown error becomes a Failure
 * event, except coroutine cancellation, which is rethrown.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.air.AirStatusManager
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.getChannelIdOrNull
import org.tinylog.kotlin.Logger
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KClass

/**
 * Drives [ToolProcessState.Exiting].
 *
 * Asks the process to shut down gracefully through the service that matches the process type
 * (Air vs. IntelliJ), falling back to discovery when no channel id is known. Destroys the
 * process forcibly only when the state itself carries `forced = true`.
 */
class ExitingStateWorker(
    private val toolManager : ToolManager,
    private val intelliJDiscoveryStatusManager : IntelliJDiscoveryStatusManager,
    private val intelliJStatusManager: IntelliJStatusManager,
    private val airStatusManager: AirStatusManager,
    private val processLauncher: ProcessLauncher
) : ToolProcessStateWorker<ToolProcessState.Exiting> {
    override val state : KClass<ToolProcessState.Exiting>
        get() = ToolProcessState.Exiting::class

    override suspend fun handle(state: ToolProcessState.Exiting) : ToolProcessEvent {
        return runCatching {
            // A null handle is turned into NoSuchElementException, which getOrElse below reports
            // as a Failure event.
            val handle = processLauncher.attach(state.pid.value) ?: throw NoSuchElementException("Process not found")
            val result = if (state.forced) {
                handle.destroyForcibly()
            } else {
                gracefulShutdown(state)
            }
            if (!result) {
                Logger.warn("Termination of the process ${state.pid} wasn't successful")
                // This return leaves handle directly from inside the inline runCatching lambda, so
                // this Failure bypasses getOrElse and is not logged a second time.
                return ToolProcessEvent.Failure(IllegalStateException("Termination of the process ${state.pid} wasn't successful"))
            }
            // A true result from either the forced or the graceful path yields ShutdownRequested.
            ToolProcessEvent.ShutdownRequested
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            Logger.warn(throwable, "Error during process ${state.pid} termination")
            ToolProcessEvent.Failure(throwable)
        }
    }

    private suspend fun gracefulShutdown(state: ToolProcessState.Exiting): Boolean {
        val channelId = state.getChannelIdOrNull()
        // When channelId is null the lookup still runs with a null key. channelState is then null
        // when nothing is stored under it, so isAir is false.
        val channelState = toolManager.model.value[channelId]
        val toolId = channelState?.tool?.toolId
        val isAir = toolId == WellKnownApplications.air
        val supportDiscovery = intelliJDiscoveryStatusManager.status.value.containsKey(state.pid)

        // Branch order matters. Air is recognised only with a channel id. For IntelliJ, discovery
        // is preferred over the built-in server even when a channel id exists. With no channel id
        // and a pid missing from the discovery map, the else branch still tries discovery.
        return when {
            channelId != null && isAir -> {
                Logger.debug("Shutting down Air (${state.pid})")
                airStatusManager.shutdown(channelId)
            }

            supportDiscovery -> {
                Logger.debug("Shutting down IDE (${state.pid})")
                intelliJDiscoveryStatusManager.shutdown(state.pid)
            }

            channelId != null -> {
                Logger.debug("Shutting down IDE (${state.pid}) via built in server")
                return intelliJStatusManager.shutdown(channelId)
            }

            else -> {
                Logger.warn("No channel id found for pid ${state.pid}, falling back to discovery")
                intelliJDiscoveryStatusManager.shutdown(state.pid)
            }
        }
    }

}
