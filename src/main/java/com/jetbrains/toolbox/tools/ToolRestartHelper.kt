/*
 * Restarts an installed tool channel. It asks the state manager to stop the tool, then watches
 * that channel's installed-tool flow until the stop settles. Depending on the state it reaches, it
 * either relaunches the tool through the launch manager or returns one of two failure results.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.logging.withAppendedLogPrefix
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

class ToolRestartHelper(
    private val toolStateManager: ToolStateManager,
    private val toolLaunchManager: ToolLaunchManager,
) {
    suspend fun restart(channelId: ChannelId): RestartResult = withAppendedLogPrefix(
        prefix = "Restarting $channelId"
    ) {
        val toolResult = toolStateManager.getInstalledTool(channelId)
        val toolState = toolResult.value?.state
        // This is true only when the current state is ConfigurationPending and a previous stop has
        // already failed. The value becomes the restart flag passed to stopToUpdate.
        var failedToStopInConfigurationPendingState = toolState?.failedToStopInConfigurationPending == true
        toolStateManager.stopToUpdate(channelId, failedToStopInConfigurationPendingState)

        Logger.debug("Waiting for tool $channelId to be idle")

        // Skip states that still report a failed stop, then wait for the tool to settle
        val maybeToolAfterShutdown = toolResult
            .dropWhile {
                // If the current value still shows the earlier failed stop, it is skipped here so
                // the wait below cannot end on that stale value. A fresh failure is seen only
                // after some other state has been emitted first.
                it?.state?.failedToStopInConfigurationPending == true
            }
            .first {
                // This suspends with no timeout until one of these conditions holds. A null value
                // also ends the wait and is handled as a failure below.
                it == null || it.state.isTerminal() || it.state.isIdle() || it.state.failedToStopInConfigurationPending
            }

        when {
            // A null or terminal state gives FailedToApplyChanges. Checking for null first also
            // lets the later branches use the value as non-null.
            maybeToolAfterShutdown == null || maybeToolAfterShutdown.state.isTerminal() -> {
                Logger.error("Tool $channelId is not idle.")
                RestartResult.FailedToApplyChanges
            }

            maybeToolAfterShutdown.state.failedToStopInConfigurationPending -> {
                Logger.error("Failed to stop $channelId in ConfigurationPending state.")
                RestartResult.FailedToShutdownTool
            }

            else -> {
                val toolId = maybeToolAfterShutdown.toolId
                val runAsMode = maybeToolAfterShutdown.runAsMode
                // The relaunch uses the toolId and runAsMode from the state seen after shutdown,
                // not from the value read before stopping.
                toolLaunchManager.launchTool(
                    channelId,
                    toolId,
                    runAs = runAsMode,
                )
                RestartResult.Success
            }
        }
    }

    /**
     * A ConfigurationPending state whose restartState is FailedToStopTool gives true. Any other
     * state type gives false, whatever its restartState.
     */
    val ToolDescription.State.failedToStopInConfigurationPending: Boolean
        get() = this is ToolDescription.State.ConfigurationPending && restartState is ChannelState.SupportRestart.State.FailedToStopTool

    /**
     * Callers can match on Failure to treat both failed outcomes alike.
     */
    sealed interface RestartResult {
        data object Success : RestartResult

        sealed interface Failure : RestartResult

        data object FailedToShutdownTool : Failure
        data object FailedToApplyChanges : Failure
    }
}

/** A tool waiting for its configuration to be applied that the program failed to stop. */
private val ToolDescription.State.failedToStopInConfigurationPending: Boolean
    get() = this is ToolDescription.State.ConfigurationPending && restartState is ChannelState.SupportRestart.State.FailedToStopTool
