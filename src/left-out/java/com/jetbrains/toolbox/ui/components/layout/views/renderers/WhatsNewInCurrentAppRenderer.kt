/*
 * Shows the "what's new" notes carried on the Screen.WhatsNewInCurrentApp data, or navigates back
 * when the data holds none.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.NavigateBackEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.WhatsNewInCurrentApp

class WhatsNewInCurrentAppRenderer :  UiRenderer<Screen.WhatsNewInCurrentApp> {
    @Composable
    override fun render(data: Screen.WhatsNewInCurrentApp) {
        // The notes are taken straight from the screen data, with no view model or state to load.
        if (data.whatsNew != null)
            WhatsNewInCurrentApp(ViewScope, data.whatsNew)
        else
            NavigateBackEffect()
    }
}
