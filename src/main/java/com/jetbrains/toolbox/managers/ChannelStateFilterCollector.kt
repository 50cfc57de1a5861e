/*
 * Passes on to the wrapped collector only values that are ChannelState, dropping every other
 * value, including null.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelStateFilterCollector(private val downstream: FlowCollector<ChannelState>) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is ChannelState) {
            downstream.emit(value)
        }
    }
}
