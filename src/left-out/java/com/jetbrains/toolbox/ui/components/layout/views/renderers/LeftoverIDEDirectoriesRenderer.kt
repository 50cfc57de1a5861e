/*
 * Renders the leftover IDE directories screen through renderRemoteEnvironmentModel. It passes a
 * lambda that calls leftoverIDEDirectories() on the app view manager and a factory that builds the
 * directories model from an EnvironmentViewManager and a coroutine scope.
 * LeftoverIDEDirectoriesComponent then draws each value the view lambda receives.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.LocalToolboxAppViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.CoroutineScope

class LeftoverIDEDirectoriesRenderer(
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager,
) : UiRenderer<Screen.LeftoverIDEDirectories> {

    @Composable
    override fun render(data: Screen.LeftoverIDEDirectories) {
        // The manager is read from a composition local, so it comes from the nearest provider; it
        // also keys the remember below, which rebuilds the lambda when the manager changes.
        val toolboxAppViewManager = LocalToolboxAppViewManager.current

        // Deferred so the model is only requested when the environment is available
        val dataModel = remember(toolboxAppViewManager) {
            { toolboxAppViewManager.leftoverIDEDirectories() }
        }

        // modelFactory's remember has no key, so one factory lambda survives every recomposition;
        // data.title is passed by position between named arguments.
        renderRemoteEnvironmentModel(
            screen = data,
            environmentViewManagerFactory = environmentViewManagerFactory,
            snackbarManager = snackbarManager,
            model = dataModel,
            modelFactory = remember {
                { manager: EnvironmentViewManager, scope: CoroutineScope ->
                    manager.getLeftoverIDEDirectoriesModel(scope)
                }
            },
            data.title,
            view = { nextData ->
                LeftoverIDEDirectoriesComponent(nextData)
            }
        )

    }

}
