/*
 * Builds the body of an environment page as a composable lambda, deciding between the environment
 * view and a back-navigating body. It first waits on a combined flow of the provider's
 * environments and loading flag until the environment appears or loading ends, then falls back to
 * a 300 ms lookup through environmentAfterGrace. renderEnvironmentView creates the view model
 * before composition and wraps the view in the returned lambda.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.ui.components.layout.views.defaultViewContentPaddings
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.milliseconds

/**
 * Decide what the page body should render: the environment view when the
 * environment is present (or reappears within a short grace period), otherwise
 * a body that navigates back.
 */
internal suspend fun TrayWidgetShell.pageContent(
    provider: DevEnvironmentProvider,
    id: DevEnvironmentId,
    navigator: Navigator,
    computationScope: CoroutineScope,
    manager: EnvironmentViewManager,
    currentScreen: Screen,
): @Composable () -> Unit {
    // first suspends until a snapshot either contains the id or shows loading finished, so a
    // missing environment is never judged while the provider is still loading.
    val (awaitedEnvironment, isLoading) = combine(
        providerViewManager.environments,
        provider.isLoading,
    ) { environments, loading ->
        environments.firstOrNull { it.id == id } to loading
    }.first { (environment, loading) ->
        environment != null || !loading
    }
    if (awaitedEnvironment != null) {
        return renderEnvironmentView(
            manager = manager,
            computationScope = computationScope,
            id = id,
            currentScreen = currentScreen,
            environmentId = awaitedEnvironment.id,
        )
    }

    // A timeout and a lookup that lacks the id both give null, so both lead to the back-navigating
    // body.
    val environmentAfterGrace = withTimeoutOrNull(300.milliseconds) {
        environmentAfterGrace(id)
    }?.firstOrNull { it.id == id }
    return if (environmentAfterGrace == null) {
        // Genuinely destroyed — fly back to the list if still on this page.
        {
            // Keyed on Unit, the effect runs once each time this body enters composition, not on
            // every recomposition.
            LaunchedEffect(Unit) {
                // This path is reached only when the awaited snapshot had no environment, which
                // means first returned after loading had become false.
                if (!isLoading) navigator.back()
            }
        }
    } else renderEnvironmentView(
        manager = manager,
        computationScope = computationScope,
        id = id,
        currentScreen = currentScreen,
        environmentId = environmentAfterGrace.id,
    )
}

private suspend fun TrayWidgetShell.renderEnvironmentView(
    manager: EnvironmentViewManager,
    computationScope: CoroutineScope,
    id: DevEnvironmentId,
    currentScreen: Screen,
    environmentId: DevEnvironmentId
): @Composable () -> Unit {
    // The view model is built once here, before composition, so every recomposition of the lambda
    // reuses it.
    val viewModel =
        providerViewManager.environmentView(environmentId, computationScope)
    return {
        GatewayEnvironmentView(
            viewModel,
            projectViewManager.remoteProjectList(id),
            manager.toolsListViewModel,
            manager.getSettingsViewModel(computationScope),
            manager.getSelfUpdateViewModel(computationScope),
            (currentScreen as Screen.GatewayEnvironment).observableSelectedTab,
            osIntegrationManager,
            modifier = Modifier.padding(defaultViewContentPaddings),
        )
    }
}
