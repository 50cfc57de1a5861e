package com.jetbrains.toolbox.gateway.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

/**
 * Forwards emissions of the flow given to endWhenClosed to the channel flow.
 */
private class OriginalFlowForwarder(
    private val endWhenClosed: Flow<Any?>,
    private val channelFlow: ProducerScope<Any?>
) {
    suspend operator fun invoke() {
        // Returns only when endWhenClosed completes; values reach the channel in emission order.
        endWhenClosed.collect(ChannelForwardingCollector(channelFlow))
    }
}
