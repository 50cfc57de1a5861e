/*
 * Shows the kitchen sink screen. The view gets the tool view manager's kitchen sink model and the
 * tray icon manager. It is drawn inside a provider that makes the injected snackbar manager the
 * current value of LocalSnackbarManager.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.LocalSnackbarManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.views.KitchenSink

class KitchenSinkRenderer(
    private val snackbarManager: SnackbarManager,
    private val toolViewManager: ToolViewManager,
    private val trayIconManager: TrayIconManager
) : UiRenderer<Screen.KitchenSink> {
    @Composable
    override fun render(data: Screen.KitchenSink) {
        // Composables below this point that read LocalSnackbarManager get this instance rather
        // than one from an outer provider or the local's default.
        CompositionLocalProvider(LocalSnackbarManager.provides(snackbarManager)) {
            KitchenSink(
                ViewScope,
                toolViewManager.kitchenSink(),
                trayIconManager
            )
        }
    }
}
