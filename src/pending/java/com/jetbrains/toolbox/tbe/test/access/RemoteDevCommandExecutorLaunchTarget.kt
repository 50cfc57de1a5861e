package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolLaunchTarget
import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * The third ToolLaunchTarget argument is always passed as null.
 */
internal suspend fun RawInterfaces.launchTarget(channelId: String, ideId: String): ToolLaunchTarget =
    ToolLaunchTarget(channelId, ToolId(ideId), null)
