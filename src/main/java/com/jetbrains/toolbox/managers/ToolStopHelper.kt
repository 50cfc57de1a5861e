/*
 * Stops the running processes of a tool instance and reports the result as a restart-state event.
 * stopTool starts from a given or fresh uninstall check and keeps only processes from the tool
 * directory. It shuts down the processes the process manager finds for those pids, or destroys
 * them by pid if none are found. It then re-checks for up to eight seconds and returns Idle, or
 * FailedToStopTool with the force flag.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.platform.logging.withAppendedLogPrefix
import com.jetbrains.toolbox.tools.ToolProcessManagerProvider
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class ToolStopHelper(
    private val toolUninstaller: ToolUninstaller,
    private val toolProcessManagerProvider: ToolProcessManagerProvider
) {

    companion object {
        private val shutdownTimeout = 8.seconds
    }

    /**
     * Resolved on first use, so the provider is not asked for the manager at construction time.
     */
    private val toolProcessManager by lazy {
        toolProcessManagerProvider.toolProcessManager
    }

    suspend fun stopTool(
        toolInstance: ToolInstance,
        force: Boolean = false,
        initialReason: UninstallResult? = null
    ) = withAppendedLogPrefix("stopTool('${toolInstance.channel.installationDirectory}')") {
        var reason = initialReason ?: toolUninstaller.canUninstall(toolInstance)
        val processes = reason.runningToolProcessesOrNull
        // Null covers any result other than Running, and Running with no tool-directory processes;
        // nothing is stopped and Idle is reported.
        if (processes == null) {
            Logger.warn("no running tool processes found: $reason")
            return@withAppendedLogPrefix ChannelEvent.RestartStateChanged(
                ChannelState.SupportRestart.State.Idle,
                reason
            )
        }
        val pids = processes.mapTo(mutableSetOf(), UninstallResult.Running.Process::pid)
        Logger.info("Found ${processes.size} processes: $processes")
        // Only the first emission of the flow is used, and an empty list becomes null so the pid
        // fallback runs.
        val toolProcesses = toolProcessManager.getProcessesForPids(
            pids
        ).firstOrNull()?.nullIfEmpty

        if (toolProcesses == null) {
            Logger.info("No discovered processes found, terminating by PID")
            toolProcessManager.destroy(
                processes.map(UninstallResult.Running.Process::pid),
                force
            )
        } else {
            toolProcesses.forEach { it.shutdown(force) }
        }

        var toolProcessesRunning = true
        // yield lets the timeout cancel the loop; after eight seconds toolProcessesRunning stays
        // true and reason holds the last check.
        withTimeoutOrNull(shutdownTimeout) {
            // Re-check until no tool processes are left running
            while (toolProcessesRunning) {
                reason = toolUninstaller.canUninstall(toolInstance)
                toolProcessesRunning = reason.runningToolProcessesOrNull != null
                if (toolProcessesRunning) {
                    yield()
                }
            }
        }

        val newRestartState = if (toolProcessesRunning) {
            ChannelState.SupportRestart.State.FailedToStopTool(force)
        } else {
            ChannelState.SupportRestart.State.Idle
        }

        return@withAppendedLogPrefix ChannelEvent.RestartStateChanged(
            newRestartState,
            reason
        )
    }

    private val UninstallResult.runningToolProcessesOrNull: List<UninstallResult.Running.Process>?
        get() {
            val running = this as? UninstallResult.Running ?: return null
            // Processes outside the tool directory are dropped, so they never count as running.
            return running.processes?.filter { it.fromToolDirectory }?.nullIfEmpty
        }
}
