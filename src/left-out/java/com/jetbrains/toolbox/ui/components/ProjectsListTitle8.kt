/*
 * Draws a project title with ItemTitle, giving it the name, the project's isFromSpace flag, a
 * translated tooltip and titleSpaceIconContent.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.i18n.gettext.I18n

private class ProjectsListTitle8(
val project: FileSystemProjectViewState,
val i18n: I18n
) {

    @Composable
    operator fun invoke(name: String) {
        // i18n.tr is called again on every run of this composable.
        ItemTitle(name, isFromSpace = project.isFromSpace, tooltip = i18n.tr("Project from Space"), iconContent = titleSpaceIconContent)
    }
}
