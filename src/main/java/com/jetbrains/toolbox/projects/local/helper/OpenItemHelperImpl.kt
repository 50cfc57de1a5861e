/*
 * Builds "open with" entries for a project. Installed entries are keyed by channel, and available
 * entries are keyed by tool id.
 */
package com.jetbrains.toolbox.projects.local.helper

import com.jetbrains.toolbox.datamodel.NewOpenItem
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.datetime.Instant

class OpenItemHelperImpl : OpenItemHelper {
    override fun getOpenItem(
        channelId: ChannelId,
        toolInstance: ToolInstance,
        projectLastModified: Instant
    ): NewOpenItem.Installed {
        // The key uses the channel value, so two channels of one tool give distinct entries. The
        // tool must be an EphemeralTool, or the cast throws ClassCastException.
        return NewOpenItem.Installed(
            "installed--${channelId.value}",
            toolInstance.tool.toolId,
            displayNameWithVersion(toolInstance.channel, toolInstance.tool as EphemeralTool),
            toolInstance.tool.icon,
            projectLastModified,
            channelId
        )

    }
    /**
     * This overload is not part of OpenItemHelper. It builds an entry for a tool build that is not
     * installed.
     */
    fun getOpenItem(
        toolBuild: ToolBuild,
        projectLastModified: Instant,
    ): NewOpenItem.Available {
        // There is one available key per tool id. The display name joins the tool name and version
        // name with a space, so "Editor" and "1.2" give "Editor 1.2". The icon comes from the
        // version.
        return NewOpenItem.Available(
            key = "available--${toolBuild.tool.toolId.value}",
            toolId = toolBuild.tool.toolId,
            displayName = toolBuild.tool.name + ' ' + toolBuild.version.name,
            icon = toolBuild.version.icon,
            projectLastModified = projectLastModified,
            versionName = toolBuild.version.name,
            buildNumber = toolBuild.build.id
        )
    }
}
