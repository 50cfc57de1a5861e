/*
 * Renders the Welcome screen by asking WelcomeScreenManager for the model of the screen's channel
 * id and passing it, with ViewScope, to the Welcome composable.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.ide.Welcome

class WelcomeRenderer(
    private val welcomeScreenManager: WelcomeScreenManager
) : UiRenderer<Screen.Welcome> {

    @Composable
    override fun render(data: Screen.Welcome) {
        // getModel is called again on every recomposition, because its result is not wrapped in
        // remember.
        Welcome(
            ViewScope,
            welcomeScreenManager.getModel(data.channelId)
        )
    }
}
