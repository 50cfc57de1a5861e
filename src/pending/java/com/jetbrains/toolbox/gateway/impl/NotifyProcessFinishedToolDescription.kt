package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun notifyProcessFinishedToolDescription(
    toolManipulationService: ToolManipulationService,
    channelId: String,
): ToolDescriptionDto? {
    // Only the first emission is used, and the result is null if the flow completes without
    // emitting.
    return toolManipulationService.getInstalledTool(with(DtoMappers) { channelId.toRemote() }).firstOrNull()
}
