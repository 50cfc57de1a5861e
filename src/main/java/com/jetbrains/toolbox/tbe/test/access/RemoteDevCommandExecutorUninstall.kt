package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto

/** True if none of the reported tool descriptions equals [toolDescription]. */
internal infix fun List<Pair<RemoteChannelId, ToolDescriptionDto>>.noneHasTool(toolDescription: ToolDescriptionDto): Boolean =
    none { it.second == toolDescription }
