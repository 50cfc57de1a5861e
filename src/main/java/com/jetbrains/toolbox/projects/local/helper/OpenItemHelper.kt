/*
 * Declares how to build a project's entry for an installed tool from its channel, its tool
 * instance and the project's last-modified time.
 */
package com.jetbrains.toolbox.projects.local.helper

import com.jetbrains.toolbox.datamodel.NewOpenItem
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.datetime.Instant

interface OpenItemHelper {
    fun getOpenItem(
        channelId: ChannelId,
        toolInstance: ToolInstance,
        projectLastModified: Instant
    ): NewOpenItem.Installed
}
