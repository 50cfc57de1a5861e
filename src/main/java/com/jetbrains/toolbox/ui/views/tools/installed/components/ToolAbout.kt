/*
 * Shows the about section of an installed tool: a card built by ToolCard, then a delimiter, then
 * the tool's links. The card gets the two log-file callbacks passed through unchanged. The links
 * come from the view state, and an other-versions link is added after them.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.NewOtherVersionsLink
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.layout.ViewDelimiter
import com.jetbrains.toolbox.ui.components.layout.defaultCardContentPadding
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState
import com.jetbrains.app.desktop.compose.unit

@Composable
fun ToolAbout(
    about: InstalledToolAboutViewState,
    onLogFileExistenceCheck: suspend () -> Boolean,
    onShowLogFiles: () -> Unit,
) {
    // The card keeps the default card padding at top and bottom but has zero padding at start and
    // end.
    ToolCard(
        about,
        PaddingValues(
            top = defaultCardContentPadding.calculateTopPadding(),
            start = 0.unit,
            end = 0.unit,
            bottom = defaultCardContentPadding.calculateBottomPadding()
        ),
        onLogFileExistenceCheck,
        onShowLogFiles
    )
    // Separates the card above from the links below.
    ViewDelimiter()
    // The other-versions link is passed as customLinks so it follows the regular tool links.
    ToolLinks(about.links, customLinks = {
        NewOtherVersionsLink(about.toolId, about.toolName, about.otherVersionsAreAvailable)
    })
}
