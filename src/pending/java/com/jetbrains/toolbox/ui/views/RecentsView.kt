package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.platform.ui.theme.recentsBackgroundColors
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen

/**
 * Shows the recent projects list, or a placeholder when there are none, over a gradient
 * background.
 */
class RecentsView(
    private val projectViewManager: ProjectViewManager
) : UiRenderer<Screen.Recents> {

    @Composable
    override fun render(data: Screen.Recents) {
        // The same scope is kept across recompositions and cancelled when this screen leaves
        // composition.
        val coroutineScope = rememberCoroutineScope()
        // Called on every recomposition; only the coroutine scope carries over between calls.
        val model = projectViewManager.recentProjects(
            scope = coroutineScope
        )
        View(data) {
            section.basic(PaddingValues()) {
                val state by model.state.collectAsState()

                if (state.hasProjects) {
                    RecentsList(state, model)
                } else {
                    NoProjects()
                }
            }
            DefaultGradientBackgroundEffect(recentsBackgroundColors)
        }
    }

}
