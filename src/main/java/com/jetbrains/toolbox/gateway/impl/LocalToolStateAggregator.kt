/*
 * Exposes the local tool manager's ordered tools as state flows for the gateway, tagging every
 * channel with the local environment id; each map is recomputed whenever the manager's flow emits.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.StateFlow

class LocalToolStateAggregator(private val localToolStateManager: ToolStateManager) :
  ToolStateAggregator {

  override suspend fun getTools(): StateFlow<Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>> {
    // toMap keeps the manager's order, and a repeated channel id keeps only its last entry.
    return localToolStateManager.getOrderedTools().mapState { tools ->
      tools.map { (channelId, toolDescription) -> (DevEnvironmentId.local to channelId) to toolDescription }.toMap()
    }
  }

  override suspend fun getTools(environmentId: DevEnvironmentId): StateFlow<Map<ChannelId, ToolDescription>> {
    // Any other environment throws IllegalArgumentException before a flow is built.
    require(environmentId == DevEnvironmentId.local) { "LocalToolStateAggregator supports only local environment" }
    return localToolStateManager.getOrderedTools().mapState { tools -> tools.toMap() }
  }
}
