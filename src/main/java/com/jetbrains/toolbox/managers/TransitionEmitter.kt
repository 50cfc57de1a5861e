/*
 * Forwards each collected transition event into a producer's channel, so that a flow of
 * transitions can feed a producer coroutine.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class TransitionEmitter(
    private val producer: ProducerScope<TransitionEvent<State, ChannelEvent>>
) : FlowCollector<TransitionEvent<State, ChannelEvent>> {
    override suspend fun emit(value: TransitionEvent<State, ChannelEvent>) {
        // Send can suspend until the channel accepts the value, which holds back the upstream
        // flow.
        producer.send(value)
    }
}
