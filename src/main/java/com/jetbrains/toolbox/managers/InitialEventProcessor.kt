/*
 * Feeds an optional first event into a channel's state machine from inside a coroutine scope. When
 * the machine rejects it with a StateMachineException, the error is logged and the whole scope is
 * cancelled, which stops the scope's other coroutines.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.app.logger.LoggedError
import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.StateMachineException
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.processInitialEvent(
    initialEvent: ChannelEvent?,
    stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>
) {
    try {
        // A null event skips processing, leaving the machine in its current state.
        initialEvent?.let { stateMachine.process(it) }
    } catch (e: StateMachineException) {
        // Log the failure, then cancel the scope with the failure as cause
        Logger.error(LoggedError(e.message, e, true))
        val cancellation = CancellationException(e.toString())
        // This exception type takes only a message, so the machine error is attached separately,
        // where observers of the cancellation can reach it.
        cancellation.initCause(e)
        cancel(cancellation)
    }
}
