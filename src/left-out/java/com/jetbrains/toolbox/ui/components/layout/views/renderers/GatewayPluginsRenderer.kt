/*
 * Shows the plugins list screen by passing the plugin view manager's plugins list to the plugins
 * view. The screen data itself is not read.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayPluginsView

class GatewayPluginsRenderer(
    private val pluginViewManager: PluginViewManager
) : UiRenderer<Screen.GatewayPlugins> {
    @Composable
    override fun render(data: Screen.GatewayPlugins) {
        // The computation scope is remembered by the composition, so the list is built against one
        // scope across recompositions and not a new one each pass.
        GatewayPluginsView(ViewScope, pluginViewManager.pluginsList(rememberComputationScope()))
    }
}
