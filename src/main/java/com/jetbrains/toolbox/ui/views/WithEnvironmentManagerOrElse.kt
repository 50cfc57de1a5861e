/*
 * Resolves the environment view manager for a remote-environment screen and renders that
 * environment's view model, or goes back when the environment is unavailable.
 * withEnvironmentManagerOrElse chooses between the block and the orElse fallback.
 * renderRemoteEnvironmentModel passes it a remote StateFlow factory and a local single-value flow,
 * then collects whichever flow was chosen. It maps Loading, Error and Success states to a loading
 * island, back navigation or the caller's content.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.composableBack
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.rememberComputationScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

@Composable
fun <T> Screen.RemoteEnvironmentScreen.withEnvironmentManagerOrElse(
    environmentViewManagerFactory: EnvironmentViewManagerFactory,
    snackbarManager: SnackbarManager,
    coroutineScope: CoroutineScope,
    block: @Composable (DevEnvironmentId, EnvironmentViewManager) -> T,
    orElse: (@Composable () -> T)? = null
): T? {
    val navigator = localNavigator.current
    // A screen without an id goes straight to orElse, before the factory is asked for a manager.
    val devEnvironmentId = devEnvironmentId ?: return orElse?.invoke()
    val environmentViewManager =
        environmentViewManagerFactory.create(devEnvironmentId)
    if (environmentViewManager == null) {
        // Remembered per snackbarManager and screen so recompositions reuse one lambda. Inside it,
        // this@withEnvironmentManagerOrElse reads the screen's id, because the bare this is the
        // coroutine scope.
        val resolvedEnvironmentNotAvailableSnackbar: suspend CoroutineScope.() -> Unit =
            remember(snackbarManager, this) {
                {
                    snackbarManager.showSnackbar(
                        snackbarManager.environmentNotAvailable(
                            this@withEnvironmentManagerOrElse.devEnvironmentId.toString()
                        )
                    )
                }
            }
        // Launched on the caller's scope so showing the snackbar does not block composition while
        // the screen navigates back.
        coroutineScope.launch(block = resolvedEnvironmentNotAvailableSnackbar)
        navigator.composableBack()
        // The orElse result is still returned in this composition even though back navigation was
        // requested.
        return orElse?.invoke()
    }
    // A null result from block also falls back to orElse
    return block(devEnvironmentId, environmentViewManager) ?: orElse?.invoke()
}


@Composable
fun <ViewModel, ScreenType : Screen.RemoteEnvironmentScreen> renderRemoteEnvironmentModel(
    screen: ScreenType,
    environmentViewManagerFactory: EnvironmentViewManagerFactory,
    snackbarManager: SnackbarManager,
    localViewModelFactory: () -> ViewModel,
    remoteViewModelFactory: (EnvironmentViewManager, CoroutineScope) -> StateFlow<EnvironmentViewManager.ModelState<ViewModel>>,
    loadingTitle: ViewTitle,
    content: @Composable (ViewModel) -> Unit
) {
    val navigator = localNavigator.current
    val rememberedCoroutineScope = rememberCoroutineScope()
    // Remote model work runs on this derived scope, while the snackbar uses
    // rememberedCoroutineScope directly.
    val computationCoroutineScope = rememberComputationScope(rememberedCoroutineScope)

    val modelState: StateFlow<EnvironmentViewManager.ModelState<ViewModel>>? =
        screen.withEnvironmentManagerOrElse(
            environmentViewManagerFactory,
            snackbarManager,
            rememberedCoroutineScope,
            { _, environmentViewManager ->
                remember { remoteViewModelFactory(environmentViewManager, computationCoroutineScope) }
            },
            {
                // The local fallback wraps a freshly built model as an already-successful state,
                // so it renders immediately without a Loading phase.
                remember { SingleStateFlow(EnvironmentViewManager.ModelState.Success(localViewModelFactory())) }
            }
        )

    val modelFlow = modelState?.collectAsState()?.value
    if (modelFlow == null) {
        // With no state to show, leave the screen instead of rendering nothing.
        navigator.composableBack()
        return
    }

    return when (modelFlow) {
        is EnvironmentViewManager.ModelState.Loading -> {
            IslandView(loadingTitle) { }
        }
        is EnvironmentViewManager.ModelState.Error -> {
            // An Error state navigates back rather than rendering the content.
            navigator.composableBack()
            return
        }
        is EnvironmentViewManager.ModelState.Success -> {
            content(modelFlow.state)
        }
    }

}
