/*
 * Renders the what's-new content of the current-app screen inside a View fill section, or
 * navigates back at once when the screen holds no what's-new content.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.WhatsNew
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.NavigateBackEffect
import com.jetbrains.toolbox.ui.navigation.Screen

class WhatsNewInCurrentAppView : UiRenderer<Screen.WhatsNewInCurrentApp> {
    @Composable
    override fun render(data: Screen.WhatsNewInCurrentApp) {
        // Returning right after the effect means no View is composed for an empty screen.
        if (data.whatsNew == null) {
            NavigateBackEffect()
            return
        }

        View(data) {
            section.fill {
                // The null check above is what keeps this assertion from throwing.
                WhatsNew(data.whatsNew!!)
            }
        }
    }
}
