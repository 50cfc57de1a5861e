/*
 * Shows the metadata screen for a tool installed on a remote environment. It hands
 * renderRemoteEnvironmentModel the screen, two lookups and a title built from the tool name. One
 * lookup gets the tool's metadata from the tool view manager by channel id. The other builds the
 * view model from an environment view manager and a coroutine scope. Whatever model the helper
 * passes back is drawn by the installed tools metadata view.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.InstalledToolsMetaView
import kotlinx.coroutines.CoroutineScope

class InstalledToolMetaRenderer(
    private val toolViewManager: ToolViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager
) : UiRenderer<Screen.InstalledToolMeta> {
    @Composable
    override fun render(data: Screen.InstalledToolMeta) {
        // The cast throws ClassCastException if this screen is not also a RemoteEnvironmentScreen.
        val screen = data as Screen.RemoteEnvironmentScreen
        // Both lookups are lambdas, not values, so neither runs until the helper invokes it.
        val installedToolMeta = {
            toolViewManager.installedToolMeta(data.data.channelId)
        }
        val environmentView = { e: EnvironmentViewManager, scope: CoroutineScope ->
            e.getInstalledToolsMetaView(data.data, scope)
        }
        renderRemoteEnvironmentModel(
            screen,
            environmentViewManagerFactory,
            snackbarManager,
            installedToolMeta,
            environmentView,
            ViewTitle(notr(data.data.toolName))
        ) { model ->
            InstalledToolsMetaView(ViewScope, model)
        }
    }
}
