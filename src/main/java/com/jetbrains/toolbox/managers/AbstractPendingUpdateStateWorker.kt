package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolProcessManagerProvider
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

/**
 * An unpacked update waits for the tool to be closed. While the user asked to stop the tool, the
 * stop helper closes it. Otherwise the directory is checked again whenever the tool's processes
 * change (and every few seconds) while processes hold it: a changed result is reported, and once
 * nothing holds the directory any more the update goes on.
 */
abstract class AbstractPendingUpdateStateWorker<T>(
    private val toolUninstaller: ToolUninstaller,
    private val toolProcessManagerProvider: ToolProcessManagerProvider,
    private val toolStopHelper: ToolStopHelper,
    private val timeSource: TimeSource,
) : ChannelStateWorker<T> where T : ChannelState.SupportRestart, T : ChannelState.HoldsInstalledTool {

    private val recheckPeriod = 5.seconds

    override suspend fun handle(state: T): ChannelEvent? {
        val toolInstance = state.toToolInstance()
        val restartState = state.restartState
        if (restartState is ChannelState.SupportRestart.State.ToolIsStopping) {
            return toolStopHelper.stopTool(toolInstance, restartState.force)
        }
        val reason = when (state) {
            is ChannelState.PendingToolUpdate -> state.reason
            is ChannelState.PendingInstantUpdate -> state.reason
            else -> UninstallResult.Success
        }
        if (reason == UninstallResult.Success) {
            return ChannelEvent.Request.Update(state.channel.autoUpdate)
        }
        // Only running processes go away by themselves; anything else waits for the user.
        if (reason !is UninstallResult.Running) return null
        val waitingSince = timeSource.markNow()
        while (true) {
            val current = toolUninstaller.canUninstall(toolInstance)
            if (current != reason) {
                Logger.info("Pending update of ${state.tool.toolId}: $reason -> $current after ${waitingSince.elapsedNow()}")
                return ChannelEvent.UninstallFailed(current)
            }
            withTimeoutOrNull(recheckPeriod) {
                toolProcessManagerProvider.toolProcessManager.processes.drop(1).first()
            }
        }
    }
}
