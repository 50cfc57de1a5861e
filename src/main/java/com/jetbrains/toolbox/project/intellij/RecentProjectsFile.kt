package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

/** A recent-projects list of an IDE, and the tool whose list it is. */
data class RecentProjectsFile(val path: Path, val tool: RecentProjectsTool)

/** The tool a recent-projects list belongs to: an installed channel, or a tool version not installed here. */
sealed interface RecentProjectsTool {
    val toolId: ToolId

    data class Installed(override val toolId: ToolId, val channelId: ChannelId) : RecentProjectsTool

    data class Available(override val toolId: ToolId, val majorVersion: String) : RecentProjectsTool
}
