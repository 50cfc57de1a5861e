package com.jetbrains.toolbox.gateway.tool

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.StateFlow

/** The tools of every environment, the local machine's included, keyed by environment and channel. */
interface ToolStateAggregator {
    suspend fun getTools(): StateFlow<Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>>

    suspend fun getTools(environmentId: DevEnvironmentId): StateFlow<Map<ChannelId, ToolDescription>>
}
