package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.model.ChannelId

import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for tool status management
 *
 */
interface ToolStatusManager {
    /**
     * Map of channel ids with the status of the tool running on that channel
     */
    val status: StateFlow<Map<ChannelId, ToolStatus>>

    /**
     * Map of project paths with the statuses of the ides that were opened with
     * that project
     */
    val statusPerProject: StateFlow<Map<ProjectPath, ToolStatus>>

    /**
     * Map of channel ids with the update status of the tool on that channel
     *
     */
    val updateStatus: StateFlow<Map<ChannelId, ToolUpdateStatus>>

    /**
     * Shutdown tool with this channel id
     *
     * @param channelId
     */
    fun shutdown(channelId: ChannelId)
}
