package com.jetbrains.toolbox.gateway.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * A FlowCollector implementation that forwards flow emissions to a channel.
 *
 * This collector is used to bridge between a Flow and a Channel in channelFlow
 * contexts, converting flow emissions into channel sends.
 *
 * The collector sends each emitted value to the channel, which will suspend
 * if the channel's buffer is full.
 *
 * @param T The type of elements being collected from the flow
 * @property channelFlow The ProducerScope to send collected values to
 */
internal class ChannelForwardingCollector<T>(private val channelFlow: ProducerScope<T>) : FlowCollector<T> {
    /**
     * Emits a value by sending it to the underlying channel.
     *
     * This method will suspend if the channel's buffer is full.
     */
    override suspend fun emit(value: T) {
        // send rather than trySend, so a slow consumer makes the upstream flow wait instead of
        // values being dropped; send throws once the channel is closed.
        channelFlow.channel.send(value)
    }
}
