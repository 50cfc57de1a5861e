package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/** What the tool manager learns while it follows the transitions of its channels' machines. */
internal sealed interface TrackingEvent {
    class ForwardEvent(private val event: TransitionEvent<State, ChannelEvent>) : TrackingEvent {
        fun unbox(): TransitionEvent<State, ChannelEvent> = event
    }

    /** The channel's machine is followed from now on; its [transitions] are to be forwarded. */
    class ObservationStarted(val channelId: ChannelId, val transitions: SharedFlow<TransitionEvent<State, ChannelEvent>>) : TrackingEvent

    /** The channel's machine reached a terminal state, so nothing more comes from it. */
    class ObservationFinished(val channelId: ChannelId) : TrackingEvent

    data object EventSourceClosed : TrackingEvent
}

/** Follows the given machines, one per channel. */
internal class ChannelTracker(
    private val machines: Map<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>
) {
    /** Each machine is announced at once and reported finished when it reaches a terminal state. */
    fun transitionEvents(): Flow<TrackingEvent> = channelFlow {
        machines.forEach { (channelId, machine) ->
            send(TrackingEvent.ObservationStarted(channelId, machine.transitions))
            launch {
                machine.state.first { it is ChannelState.Terminal }
                send(TrackingEvent.ObservationFinished(channelId))
            }
        }
    }
}

internal fun trackChannels(
    machines: Map<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>
): ChannelTracker = ChannelTracker(machines)

internal object CoroutineScopeFactory {
    /** A scope whose failing children do not cancel each other; it ends with [parent]. */
    fun createSupervisor(parent: CoroutineContext): CoroutineScope = CoroutineScope(parent + SupervisorJob(parent.job))
}
