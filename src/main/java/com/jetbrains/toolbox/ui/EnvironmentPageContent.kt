/*
 * Builds the composable content for one environment's screen. It first suspends until the
 * provider's environment list contains the requested id or the provider stops loading. If the
 * environment is found, it returns content that renders the environment view. Otherwise it waits
 * up to 300 ms more, and if the environment is still missing it returns content that only runs
 * backAfterGrace. The view model is created before the lambda is returned, so each load builds it
 * once rather than on every recomposition.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun MainWindowShell.environmentLoader(
    computationScope: CoroutineScope,
    id: DevEnvironmentId,
    manager: EnvironmentViewManager,
    currentScreen: Screen,
    provider: DevEnvironmentProvider,
    navigator: Navigator,
): @Composable () -> Unit {
    // Re-evaluated whenever either the list or the loading flag emits, yielding the matching
    // environment or null, paired with the flag.
    val flow = providerViewManager.environments.combine(provider.isLoading) { environments, loading ->
        environments.firstOrNull { it.id == id } to loading
    }
    // Suspends with no timeout. If loading never ends and the id never appears, this call never
    // returns. When the environment comes back null here, isLoading is necessarily false.
    val (awaitedEnvironment, isLoading) = flow.first { (environment, loading) -> environment != null || !loading }

    if (awaitedEnvironment != null) {
        return renderEnvironmentView(computationScope, id, manager, currentScreen, awaitedEnvironment.id)
    }
    // Give the provider a short grace period to report the environment before giving up on it
    val environmentAfterGrace = withTimeoutOrNull(300.milliseconds) {
        providerViewManager.environments.first { environments -> environments.any { it.id == id } }
    }?.firstOrNull { it.id == id }

    return if (environmentAfterGrace == null) {
        {
            // LaunchedEffect(Unit) starts once when first composed and is not restarted on
            // recomposition; the isLoading passed here is always false.
            LaunchedEffect(Unit) { backAfterGrace(this, id, isLoading, navigator) }
        }
    } else {
        renderEnvironmentView(computationScope, id, manager, currentScreen, environmentAfterGrace.id)
    }
}

private suspend fun MainWindowShell.renderEnvironmentView(
    computationScope: CoroutineScope,
    id: DevEnvironmentId,
    manager: EnvironmentViewManager,
    currentScreen: Screen,
    environmentId: DevEnvironmentId,
): @Composable () -> Unit {
    val viewModel = providerViewManager.environmentView(environmentId, computationScope)
    return {
        GatewayEnvironmentView(
            viewModel = viewModel,
            projectList = projectViewManager.remoteProjectList(id),
            toolsList = manager.toolsListViewModel,
            settingsPageModel = manager.getSettingsViewModel(computationScope),
            selfUpdateData = manager.getSelfUpdateViewModel(computationScope),
            openTabObservable = (currentScreen as Screen.GatewayEnvironment).observableSelectedTab,
            osIntegrationManager = osIntegrationManager,
        )
    }
}
