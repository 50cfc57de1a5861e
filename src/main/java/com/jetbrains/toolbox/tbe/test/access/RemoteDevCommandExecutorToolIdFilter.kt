package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes a reported list of channel/tool pairs on to [collector], but only if [ideId] is
 * among the tool ids in that list.
 */
internal class RemoteDevCommandExecutorToolIdFilter(
    private val collector: FlowCollector<List<Pair<RemoteChannelId, ToolDescriptionDto>>>,
    private val ideId: String,
) : FlowCollector<List<Pair<RemoteChannelId, ToolDescriptionDto>>> {
    override suspend fun emit(value: List<Pair<RemoteChannelId, ToolDescriptionDto>>) {
        // The whole list goes through unchanged, other tools included; a list without this id is
        // dropped, so the collector may never get anything.
        if (value.map { it.second.toolId }.contains(ToolId(ideId))) {
            collector.emit(value)
        }
    }
}
