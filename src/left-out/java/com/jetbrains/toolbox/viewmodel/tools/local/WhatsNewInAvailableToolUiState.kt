/*
 * Immutable UI state for showing what's-new content of a tool that is available to install, with
 * an optional install footer.
 */
package com.jetbrains.toolbox.viewmodel.tools.local

import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState

/**
 * The private ids still count in equals, hashCode and toString.
 */
data class WhatsNewInAvailableToolUiState(
    val toolName: String,
    private val distributionId: DistributionId,
    private val channelId: ChannelId?,
    val whatsNew: WhatsNew?,
    val footer: ToolInstallFooterViewState?,
)
