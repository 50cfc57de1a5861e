package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal suspend fun ToolManagerImpl.collectToolStates(
    toolId: String,
    scope: CoroutineScope,
    stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>
) {
    // A newer state cancels any unfinished update, so only the latest state is fully handled.
    stateMachine.state.collectLatest(ToolStateUpdater(this, toolId, scope, stateMachine))
}
