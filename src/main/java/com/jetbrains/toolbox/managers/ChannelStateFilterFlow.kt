/*
 * Each collect runs the untyped source afresh through a ChannelStateFilterCollector, so collectors
 * receive only its ChannelState values.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelStateFilterFlow(private val source: Flow<Any?>) : Flow<ChannelState> {
    override suspend fun collect(collector: FlowCollector<ChannelState>) {
        source.collect(ChannelStateFilterCollector(collector))
    }
}
