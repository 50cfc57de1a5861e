/*
 * Shows the frontend tools cleanup screen. It takes no constructor dependencies and reads the app
 * view manager from LocalToolboxAppViewManager in the composition.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalToolboxAppViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.FrontendToolCleanup

class FrontendToolsCleanupRenderer :
    UiRenderer<Screen.FrontendToolsCleanup> {
    @Composable
    override fun render(data: Screen.FrontendToolsCleanup) {
        // The cleanup view is called with a ViewScope() receiver, and the screen data itself is
        // never read.
        ViewScope().FrontendToolCleanup(
            LocalToolboxAppViewManager.current.frontendToolsCleanup()
        )
    }
}
