package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.manager.tool.ProjectPath
import com.jetbrains.toolbox.manager.tool.ToolStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow

/** What one kind of tool (the IDEs, the editors) reports of its running instances. */
interface ToolStatusProvider {
    val toolStatusPerChannel: StateFlow<Map<ChannelId, ToolStatus>>

    val statusPerProject: StateFlow<Map<ProjectPath, ToolStatus>>

    /** Asks the tool of [channelId] to quit; a provider that cannot throws [UnsupportedOperationException]. */
    suspend fun shutdown(channelId: ChannelId)
}

/** The running status of the tools, by channel and by open project, over every [ToolStatusProvider]. */
interface ToolStatusManager {
    suspend fun getStatus(): StateFlow<Map<ChannelId, ToolStatus>>

    suspend fun getStatusPerProject(): StateFlow<Map<ProjectPath, ToolStatus>>

    suspend fun shutdown(channelId: ChannelId)
}
