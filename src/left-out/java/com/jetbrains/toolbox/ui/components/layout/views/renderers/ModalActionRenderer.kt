/*
 * Shows a modal action screen by passing only the screen's message to ViewScope.ModalAction.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.ModalAction

/**
 * Has no constructor parameters or state, so nothing carries over between screens.
 */
class ModalActionRenderer : UiRenderer<Screen.ModalAction> {
    @Composable
    override fun render(data: Screen.ModalAction) {
        ViewScope.ModalAction(data.message)
    }

}
