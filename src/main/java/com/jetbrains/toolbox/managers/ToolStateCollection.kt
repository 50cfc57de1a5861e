package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.CoroutineScope
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription

internal suspend fun ToolManagerImpl.collectToolStates(
    toolId: String,
    scope: CoroutineScope,
    stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>
) {
    // A newer state cancels any unfinished update, so only the latest state is fully handled. The states come from the
    // transitions, the current one first: a return to a state equal to the last one handled (Refreshing, Idle, then an
    // equal Refreshing) is handled again, where the state flow, which compares by equality, would not hand it on. An
    // Installing that follows an Installing only carries a changed tool instance: the install goes on, it is not run again.
    val transitions: SharedFlow<TransitionEvent<State, ChannelEvent>?> = stateMachine.transitions
    transitions.onSubscription { emit(null) }
        .map { it?.toState ?: stateMachine.current }
        .distinctUntilChanged { old, new -> old === new || old is ChannelState.Installing && new is ChannelState.Installing }
        .collectLatest(ToolStateUpdater(this, toolId, scope, stateMachine))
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
