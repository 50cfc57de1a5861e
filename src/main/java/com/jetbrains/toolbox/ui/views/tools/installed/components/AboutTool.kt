/*
 * Lays out an installed tool's About section as one vertical column: a tool card wired to the two
 * log-file callbacks, a separator, then the tool's links with an other-versions link added at the
 * end.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.NewOtherVersionsLink
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState

@Composable
fun AboutTool(about: InstalledToolAboutViewState, onLogFileExistenceCheck: suspend () -> Boolean, onShowLogFiles: suspend () -> Unit) {
    Column {
        // Both log-file callbacks are passed through unchanged to ToolCard.
        ToolCard(
            about,
            onLogFileExistenceCheck = onLogFileExistenceCheck,
            onShowLogFiles = onShowLogFiles
        )
        ViewSeparator()
        // The trailing lambda is extra content for ToolLinks; the link's id, name and availability
        // flag all come from the same about state.
        ToolLinks(about.links) {
            // Link to other available versions of the tool
            NewOtherVersionsLink(
                about.toolId,
                about.toolName,
                about.otherVersionsAreAvailable
            )
        }
    }
}
