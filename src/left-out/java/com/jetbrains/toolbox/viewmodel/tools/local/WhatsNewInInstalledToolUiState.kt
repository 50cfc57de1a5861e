/*
 * Immutable UI state for the what's-new view of an installed tool, given by type and build, with
 * an optional update footer.
 */
package com.jetbrains.toolbox.viewmodel.tools.local

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState

/**
 * displayFooter is a flag kept separate from footer being null.
 */
data class WhatsNewInInstalledToolUiState(
    val toolName: String,
    val toolId: ApplicationType,
    val build: BuildNumber,
    val whatsNew: WhatsNew?,
    val footer: ToolUpdateFooterViewState?,
    val displayFooter: Boolean,
)
