/*
 * Handles the ConfigurationPending state of a channel. If the restart state shows the tool is
 * stopping, the event comes from ToolStopHelper. Otherwise the state's terminator is asked to
 * terminate the tool instance: false yields Failed, true yields Completed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ConfigurationPendingStateWorker(
    private val toolStopHelper: ToolStopHelper
) : ChannelStateWorker<ChannelState.ConfigurationPending> {

    override val state = ChannelState.ConfigurationPending::class

    override suspend fun handle(state: ChannelState.ConfigurationPending): ChannelEvent {
        val currentState = state.restartState
        // While the tool is stopping, the terminator is not called, and the force flag from that
        // state is passed on.
        if (currentState is ChannelState.SupportRestart.State.ToolIsStopping) {
            return toolStopHelper.stopTool(state.toToolInstance(), currentState.force)
        }

        if (!state.terminator.terminate(state.toToolInstance())) {
            return ChannelEvent.Failed()
        }

        return ChannelEvent.Completed(
            channel = state.channel,
            tool = state.tool
        )
    }
}
