/*
 * Shows the about screen for one plugin. It asks the plugin view manager for a view model by the
 * screen's plugin id and draws the about view from it.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.NavigateBackEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayAboutPluginView

class GatewayAboutPluginRenderer(
    private val pluginViewManager: PluginViewManager
) : UiRenderer<Screen.GatewayAboutPlugin> {
    @Composable
    override fun render(data: Screen.GatewayAboutPlugin) {
        val viewModel = pluginViewManager.aboutPlugin(data.pluginId)
        // With no model there is nothing to show, so the screen navigates back instead of drawing.
        if (viewModel == null) {
            NavigateBackEffect()
        } else {
            GatewayAboutPluginView(ViewScope, viewModel)
        }
    }
}
