/*
 * Holds what's-new content and an optional footer for one available tool. The distribution and
 * channel ids stay private.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.model.ChannelId

data class WhatsNewInAvailableToolUiState(
    val toolName: String,
    private val distributionId: DistributionId,
    private val channelId: ChannelId?,
    val whatsNew: WhatsNew?,
    val footer: ToolInstallFooterViewState?,
)
