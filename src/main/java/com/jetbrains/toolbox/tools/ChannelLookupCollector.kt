package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.FlowCollector

/*
Collects Map<ChannelId, ToolDescription> records and outputs the ToolDescription for the selected channel
 */
class ChannelLookupCollector<T>(
    private val downstream: FlowCollector<ToolDescription?>,
    private val channelId: String
) : FlowCollector<T> {
    /**
     * A channel missing from the map emits null instead of being skipped, so every upstream map
     * yields one value.
     */
    override suspend fun emit(value: T) =
        downstream.emit((value as Map<ChannelId, ToolDescription>)[ChannelId(channelId)])
}
