package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState

/**
 * The page of a tool that can be installed: its overview and, unless the build is installed, the
 * install footer.
 */
data class AvailableToolMetaViewState(
    val toolId: ToolId,
    val toolName: String,
    val toolOverview: ToolOverviewViewState,
    val installFooter: ToolInstallFooterViewState?,
)

data class ToolOverviewViewState(
    val toolId: ToolId,
    val htmlDescription: String,
    val links: List<ToolLinkViewState>,
    val news: String,
    val originalDistributionId: DistributionId,
)

/**
 * A link on a tool's overview; [type] names the kind of page (e.g. "homepage").
 */
data class ToolLinkViewState(val toolId: ToolId, val type: String, val text: String, val url: String)

/**
 * The install button of a tool page; [installProgress] is set while the build installs.
 */
data class ToolInstallFooterViewState(
    val installText: String,
    val distributionId: DistributionId,
    val channelId: ChannelId?,
    val installProgress: InstallProgressViewState?,
    val installTooltipText: String? = null,
)
