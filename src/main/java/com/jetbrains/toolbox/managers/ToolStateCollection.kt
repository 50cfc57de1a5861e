package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.CoroutineScope
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.collectLatest

internal suspend fun ToolManagerImpl.collectToolStates(
    toolId: String,
    scope: CoroutineScope,
    stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>
) {
    // A newer state cancels any unfinished update, so only the latest state is fully handled.
    stateMachine.state.collectLatest(ToolStateUpdater(this, toolId, scope, stateMachine))
}

/**
 * Hands each state of a channel's machine to the channel's [ChannelStateProcessor], which runs the
 * state's worker and feeds the answer back to the machine.
 */
internal class ToolStateUpdater(
    manager: ToolManagerImpl,
    toolId: String,
    scope: CoroutineScope,
    stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>
) : suspend (State) -> Unit {
    private val processor = ChannelStateProcessor(manager, ChannelId(toolId), scope, stateMachine)

    override suspend fun invoke(state: State) = processor.handle(state)
}
