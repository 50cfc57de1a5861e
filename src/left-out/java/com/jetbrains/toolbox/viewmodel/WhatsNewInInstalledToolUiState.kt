package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew

/**
 * UI State for WhatsNew page for installed tool.
 *
 * @property toolName The display name of the tool.
 * @property toolId Tool ID.
 * @property build [BuildNumber] of the installed build.
 * @property whatsNew Description of interesting features in this update.
 * @property footer The install or update action footer, or null if no action is available.
 * @property displayFooter Returns true if we should render footer with actions.
 */
data class WhatsNewInInstalledToolUiState private constructor(
    val toolName: String,
    val toolId: ApplicationType,
    val build: BuildNumber,
    val whatsNew: WhatsNew?,
    val footer: ToolUpdateFooterViewState?,
    val displayFooter: Boolean,
) {

    /**
     * Represents the current state of tool update.
     * @param toolName The display name of the tool.
     * @param toolId Tool ID.
     * @param build [BuildNumber] of the installed build.
     * @param whatsNew Description of interesting features in this update.
     * @param footer The install or update action footer, or null if no action is available.
     */

    constructor(
        toolName: String,
        toolId: ApplicationType,
        build: BuildNumber,
        whatsNew: WhatsNew?,
        footer: ToolUpdateFooterViewState?,
    ) : this(
        toolName = toolName,
        toolId = toolId,
        build = build,
        whatsNew = whatsNew,
        footer = footer,
        displayFooter = (footer?.actions?.isEmpty() != true),
    )
}
