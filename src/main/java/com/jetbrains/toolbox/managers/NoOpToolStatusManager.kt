/*
 * Implements ToolStatusManager with nothing to report. shutdown does nothing, and each status
 * property is an empty map.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.tool.ProjectPath
import com.jetbrains.toolbox.manager.tool.ToolStatus
import com.jetbrains.toolbox.manager.tool.ToolStatusManager
import com.jetbrains.toolbox.manager.tool.ToolUpdateStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class NoOpToolStatusManager : ToolStatusManager {
    override fun shutdown(channelId: ChannelId) {
    }

    /**
     * Each read builds a fresh MutableStateFlow holding an empty map. Two reads therefore return
     * different objects, and no collector ever receives an update.
     */
    override val status: StateFlow<Map<ChannelId, ToolStatus>>
        get() = MutableStateFlow(emptyMap())

    override val statusPerProject: StateFlow<Map<ProjectPath, ToolStatus>>
        get() = MutableStateFlow(emptyMap())

    override val updateStatus: StateFlow<Map<ChannelId, ToolUpdateStatus>>
        get() = MutableStateFlow(emptyMap())

}
