package com.jetbrains.toolbox.agent.network.mappers

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.platform.tools.ToolId

/** Between the agent's wire types and the program's own. */
object DtoMappers {
    fun toLeftoverTool(dto: LeftoverToolDto): LeftoverTool = LeftoverTool(ToolId(dto.toolId), dto.name, dto.version)
}
