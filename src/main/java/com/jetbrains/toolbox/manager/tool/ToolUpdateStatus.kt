/*
 * Turns a channel state into one of four update statuses, each keeping the state it came from.
 * Initial, Idle and Refreshing become Idle, InstallationUnsuccessful becomes Error, and Measurable
 * becomes Progress.
 */
package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.tools.model.ChannelState

/**
 * Representing tool update status
 *
 */
sealed interface ToolUpdateStatus {
    /**
     * The state is private but still part of equals, so two Idle values from different states are
     * unequal.
     */
    data class Idle(private val updateStatus: ChannelState) : ToolUpdateStatus

    data class Pending(private val updateStatus: ChannelState) : ToolUpdateStatus

    /**
     * progress is read from the Measurable state when it is converted.
     */
    data class Progress(private val updateStatus: ChannelState, val progress: ActionProgress) : ToolUpdateStatus

    data class Error(private val updateStatus: ChannelState) : ToolUpdateStatus

    companion object {
        fun fromChannelState(state: ChannelState): ToolUpdateStatus = when (state) {
            is ChannelState.Initial -> ToolUpdateStatus.Idle(state)
            is ChannelState.Idle -> ToolUpdateStatus.Idle(state)
            is ChannelState.Refreshing -> ToolUpdateStatus.Idle(state)
            is ChannelState.InstallationUnsuccessful -> ToolUpdateStatus.Error(state)
            is ChannelState.Measurable -> ToolUpdateStatus.Progress(state, state.progress)
            else -> {
                // Every other channel state counts as Pending.
                ToolUpdateStatus.Pending(state)
            }
        }
    }
}
