package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * Which installed tool the tool's page shows; [highlight] marks a setting to draw attention to.
 */
data class InstalledToolData(
    val channelId: ChannelId,
    val toolId: ToolId,
    val buildNumber: BuildNumber,
    val toolName: String,
    val toolVersion: String,
    val highlight: HighlightTarget? = null,
)
