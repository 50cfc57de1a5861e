package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance

/** Return [ToolInstance] if the tool of this state is an [InstalledTool], null otherwise. */
internal fun ChannelState.toToolInstanceOrNull(): ToolInstance? {
    // The safe cast keeps tools that are not installed out, so only those produce an instance.
    return (tool as? InstalledTool)?.let { ToolInstance(channel, it) }
}
