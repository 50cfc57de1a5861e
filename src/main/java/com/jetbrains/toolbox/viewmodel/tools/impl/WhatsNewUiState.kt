package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState

/**
 * What is new in a build that can be installed; [footer] is null once it is installed.
 */
data class WhatsNewInAvailableToolUiState(
    val displayName: String,
    val distributionId: DistributionId,
    val channelId: ChannelId?,
    val whatsNew: WhatsNew?,
    val footer: ToolInstallFooterViewState?,
)

/**
 * What is new in an installed tool, or in the update on offer for it.
 */
data class WhatsNewInInstalledToolUiState(
    val toolName: String,
    val dataVersion: ToolId,
    val build: BuildNumber,
    val whatsNew: WhatsNew?,
    val footer: ToolUpdateFooterViewState?,
    val displayFooter: Boolean,
)
