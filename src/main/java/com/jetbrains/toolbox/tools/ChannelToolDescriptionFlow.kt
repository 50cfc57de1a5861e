package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/*
Maps each Map<ChannelId, ToolDescription> from the upstream flow to the ToolDescription of the selected channel
 */
class ChannelToolDescriptionFlow(
    private val flow: Flow<Map<ChannelId, ToolDescription>>,
    private val channelId: String
) : Flow<ToolDescription?> {
    /**
     * The channel id string is wrapped into ChannelId for each emitted map; an absent channel
     * produces null downstream.
     */
    override suspend fun collect(collector: FlowCollector<ToolDescription?>) =
        flow.collect(ChannelLookupCollector(collector, channelId))
}
