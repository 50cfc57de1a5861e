/*
 * Builds the composable for one environment's screen once the requested environment can be
 * resolved. It suspends on the provider's environment list combined with its loading flag until
 * the environment shows up or loading stops. If it is still absent, it waits up to 300 ms more. If
 * the environment is found, renderEnvironmentView builds its view model and returns the
 * GatewayEnvironmentView composable. Otherwise it returns a composable that runs backAction on
 * first composition.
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

private class EnvironmentScreenFactory(
    private val ui: ToolboxUi,
    private val provider: DevEnvironmentProvider,
    private val id: DevEnvironmentId,
    private val navigator: Navigator,
    private val computationScope: CoroutineScope,
    private val manager: EnvironmentViewManager,
    private val currentScreen: Screen,
) {
    suspend operator fun invoke(): @Composable () -> Unit {
        // Pairs the matching environment (if any) with the provider's loading state
        val envAndLoading =
            combine(ui.providerViewManager.environments, provider.isLoading()) { environments, isLoading ->
                environments.firstOrNull { it.id == id } to isLoading
            }
                .first { (environment, isLoading) -> environment != null || !isLoading }
        val (awaitedEnvironment, isLoading) = envAndLoading

        if (awaitedEnvironment != null) {
            return renderEnvironmentView(ui, computationScope, id, manager, currentScreen, awaitedEnvironment.id)
        }

        // Wait a short grace period before treating the environment as missing.
        val resolvedEnvironment = withTimeoutOrNull(300.milliseconds) {
            // If no list containing the id arrives within 300 ms, withTimeoutOrNull gives null and
            // the screen falls through to backAction.
            ui.providerViewManager.environments.first { environments -> environments.any { it.id == id } }
        }?.firstOrNull { it.id == id }

        if (resolvedEnvironment != null) {
            return renderEnvironmentView(ui, computationScope, id, manager, currentScreen, resolvedEnvironment.id)
        }

        return {
            // The Unit key runs backAction once when this composable enters composition. The
            // isLoading passed here is always false, since the first wait only ends without an
            // environment after loading stops.
            LaunchedEffect(Unit) {
                backAction(
                    navigator = navigator,
                    environmentId = id,
                    isLoading = isLoading,
                )
            }
        }
    }

    private suspend fun renderEnvironmentView(
        ui: ToolboxUi,
        computationScope: CoroutineScope,
        id: DevEnvironmentId,
        manager: EnvironmentViewManager,
        currentScreen: Screen,
        environmentId: DevEnvironmentId,
    ): @Composable () -> Unit {
        // Creating the view model in this suspend call builds it once per invoke, not on each
        // recomposition.
        val environmentViewModel = ui.providerViewManager.environmentView(
            environmentId = environmentId,
            computationScope = computationScope,
        )

        return {
            GatewayEnvironmentView(
                environmentViewModel = environmentViewModel,
                projectList = ui.projectViewManager.remoteProjectList(id),
                toolsListViewModel = manager.toolsListViewModel,
                settingsViewModel = manager.getSettingsViewModel(computationScope),
                selfUpdateViewModel = manager.getSelfUpdateViewModel(computationScope),
                observableSelectedTab = (currentScreen as Screen.GatewayEnvironment).observableSelectedTab,
                osIntegrationManager = ui.osIntegrationManager,
            )
        }
    }
}
