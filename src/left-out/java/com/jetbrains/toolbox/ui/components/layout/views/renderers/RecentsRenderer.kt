/*
 * Renders the Recents screen by asking the project view manager for a recent-projects view model
 * tied to a coroutine scope, then drawing the Recents view with it; the screen data is not read.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.Recents

class RecentsRenderer(
    private val projectViewManager: ProjectViewManager
) : UiRenderer<Screen.Recents> {

    @Composable
    override fun render(data: Screen.Recents) {
        // rememberCoroutineScope binds the scope to this composable, so the scope is cancelled
        // when the screen leaves composition.
        val scope = rememberCoroutineScope()
        val viewModel = projectViewManager.recentProjects(scope)

        Recents(ViewScope, viewModel)
    }
}
