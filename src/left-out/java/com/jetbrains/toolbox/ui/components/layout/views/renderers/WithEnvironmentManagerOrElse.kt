package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.common.coroutines.flow.singleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.navigation.composableBack
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.LoadingContentsView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Tries to resolve the environment manager using the environment view manager factory and pass it to the block.
 * If the environment is not present or the manager cannot be created, pass it to [orElse] block.
 * If the manager cannot be created, a snackbar is shown and the navigator goes back.
 */
@Composable
fun <T>Screen.RemoteEnvironmentScreen.withEnvironmentManagerOrElse(
    environmentViewManagerFactory: EnvironmentViewManagerFactory,
    snackbarManager: SnackbarManager,
    coroutineScope: CoroutineScope,
    block: @Composable (DevEnvironmentId, EnvironmentViewManager) -> T,
    orElse: @Composable (() -> T)? = null
): T? {
    val navigator = LocalNavigator.current
    return devEnvironmentId?.let {
        val envManager = environmentViewManagerFactory.create(it) ?: run {
            // showSnackbar is launched in the given scope because composition cannot suspend; back
            // navigation below does not wait for it.
            coroutineScope.launch {
                snackbarManager.showSnackbar(snackbarManager.environmentNotAvailable(devEnvironmentId.toString()))
            }
            navigator.composableBack()
            // Making the let yield null means orElse also runs when the manager cannot be created,
            // not only when there is no environment id, so callers may render the fallback after
            // back navigation has been requested.
            return@let null
        }
        block(it, envManager)
    } ?: orElse?.invoke()
}


/**
 * Renders the model produced by [remoteViewModelFactory], or by [localViewModelFactory] when there is no environment.
 * Shows a loading screen while the environment is being fetched.
 * Navigates back if the model is in an error state or cannot be obtained.
 * Otherwise, shows the content of the screen, with the [ViewModel] passed to the [content] function.
 */
@Composable
fun <ViewModel, ScreenType: Screen.RemoteEnvironmentScreen> ScreenType.renderRemoteEnvironmentModel(
    environmentViewManagerFactory: EnvironmentViewManagerFactory,
    snackbarManager: SnackbarManager,
    localViewModelFactory: () -> ViewModel,
    remoteViewModelFactory: (EnvironmentViewManager, CoroutineScope) -> StateFlow<EnvironmentViewManager.ModelState<ViewModel>>,
    loadingTitle: ViewTitle,
    content: @Composable (ViewModel) -> Unit,
) {
    val navigator = LocalNavigator.current
    val uiCoroutineScope = rememberCoroutineScope()
    val computationScope = rememberComputationScope(uiCoroutineScope)

    val modelState by withEnvironmentManagerOrElse(
        environmentViewManagerFactory = environmentViewManagerFactory,
        snackbarManager = snackbarManager,
        coroutineScope = uiCoroutineScope,
        block = { _, environmentViewManager ->
            return@withEnvironmentManagerOrElse remember {
                // remember keeps one StateFlow across recompositions; without it the factory would
                // run again on every recomposition. It has no keys, so a different manager does
                // not rebuild the flow.
                remoteViewModelFactory(environmentViewManager, computationScope)
            }
        },
        orElse = {
            return@withEnvironmentManagerOrElse remember {
                // The local model is wrapped as an already successful state so both branches yield
                // the same flow type and the Loading view is never shown locally.
                singleStateFlow(EnvironmentViewManager.ModelState.Success(localViewModelFactory()))
            }
        }
    )?.collectAsState()  ?: let {
        navigator.composableBack()
        return
    }

    // Copying into a local val allows smart casts; delegated properties cannot be smart cast.
    when (val state = modelState) {
        is EnvironmentViewManager.ModelState.Loading -> LoadingContentsView(loadingTitle)
        is EnvironmentViewManager.ModelState.Error -> {
            // Error only navigates back; no snackbar is shown here.
            navigator.composableBack()
        }
        is EnvironmentViewManager.ModelState.Success -> {
            content(state.state)
        }
    }
}
