/*
 * Renders the TestWhatsNew screen by drawing the TestWhatsNew view in ViewScope; no screen data is
 * read and no view manager is used.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.settings.TestWhatsNew

class TestWhatsNewRenderer : UiRenderer<Screen.TestWhatsNew> {
    @Composable
    override fun render(data: Screen.TestWhatsNew) {
        TestWhatsNew(ViewScope)
    }
}
