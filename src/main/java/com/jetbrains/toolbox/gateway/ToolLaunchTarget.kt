package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId

/** The installed remote tool a launch goes to. */
data class ToolLaunchTarget(val channelId: ChannelId, val toolId: ToolId)
