/*
 * Renders the new-tool-versions screen for a remote environment. It passes a remote-environment
 * model helper two remembered factory lambdas: one for the tool versions view model and one for
 * the available-version view. It then shows OtherVersions with the environment id provided as a
 * composition local.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.tools.installed.OtherVersions
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.CoroutineScope

class NewToolVersionsRenderer(
    private val toolViewManager: ToolViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager,
) : UiRenderer<Screen.NewToolVersions> {

    @Composable
    override fun render(data: Screen.NewToolVersions) {
        // The screen must also be a Screen.RemoteEnvironmentScreen, because any other
        // Screen.NewToolVersions makes this cast throw ClassCastException.
        val remote = data as Screen.RemoteEnvironmentScreen

        // Keyed on this renderer and the screen, so the same lambda survives recomposition until
        // either changes, and the view model lookup runs only when the lambda is invoked.
        val getViewModel = remember(this, data) {
            { toolViewManager.getToolVersionsViewModel(data.toolId, data.toolName) }
        }
        // Keyed on the screen alone, the caller supplies the EnvironmentViewManager and
        // CoroutineScope, and the lambda adds this screen's toolId and toolName.
        val getAvailableView = remember(data) {
            { environmentViewManager: EnvironmentViewManager, coroutineScope: CoroutineScope ->
                environmentViewManager.getAvailableVersionView(
                    data.toolId,
                    data.toolName,
                    coroutineScope
                )
            }
        }

        renderRemoteEnvironmentModel(
            remote,
            environmentViewManagerFactory,
            snackbarManager,
            getViewModel,
            getAvailableView,
            data.title
        ) { model: ToolVersionsViewModel ->
            CompositionLocalProvider(
                LocalRemoteEnvironmentId provides data.devEnvironmentId,
            ) {
                // Inside this provider, LocalRemoteEnvironmentId.current yields
                // data.devEnvironmentId for OtherVersions and everything it composes.
                OtherVersions(ViewScope, model)
            }
        }
    }
}
