package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance

/** Decides which installed tools have gone unused long enough to be removed, and marks their use. */
interface ToolCleanupManager {
    /** Runs after [toolInstance] was installed. */
    suspend fun postInstallHook(toolInstance: ToolInstance)

    suspend fun toBeDeleted(channel: ChannelState): Boolean
}
