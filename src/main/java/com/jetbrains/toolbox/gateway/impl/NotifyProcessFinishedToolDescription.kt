/*
 * Looks up the installed tool for a channel id, returning the first description the flow emits, or
 * null if it completes without one.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun notifyProcessFinishedToolDescription(
    toolManipulationService: ToolManipulationService,
    channelId: String,
): ToolDescriptionDto? {
    return toolManipulationService.getInstalledTool(RemoteChannelId(channelId)).firstOrNull()
}
