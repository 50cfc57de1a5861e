/*
 * Builds the composable body for a gateway provider screen. The suspending part resolves the
 * provider's view through the shell's view manager, using the screen's provider id, refresh and
 * expansion flags plus both scopes. The returned lambda then passes per-environment project and
 * tools lookups to GatewayProviderView.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.components.layout.views.defaultViewContentPaddings
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayProviderView
import kotlinx.coroutines.CoroutineScope

internal class GatewayProviderPageContent(
    private val shell: TrayWidgetShell,
    private val currentScreen: Screen,
    private val computationScope: CoroutineScope,
) {
    suspend operator fun invoke(): @Composable () -> Unit {
        // The cast throws ClassCastException unless the current screen is Screen.GatewayProvider.
        val gatewayScreen = currentScreen as Screen.GatewayProvider
        val view = shell.providerViewManager.providerView(
            gatewayScreen.providerId,
            shell.coroutineScope,
            gatewayScreen.refresh,
            gatewayScreen.initialExpanded,
            computationScope
        ) ?: return {} // a provider that is gone shows an empty page
        return {
            // Keyed on shell, so each lookup lambda keeps its identity across recompositions and
            // is rebuilt only when the shell changes.
            val remoteProjectsViewModelProvider = remember(shell) {
                { devEnvId: DevEnvironmentId ->
                    shell.projectViewManager.remoteProjectList(devEnvId)
                }
            }
            val toolsListViewModelProvider = remember(shell) {
                { devEnvId: DevEnvironmentId ->
                    shell.environmentViewManagerFactory.create(devEnvId)?.toolsListViewModel
                }
            }

            GatewayProviderView(
                view,
                remoteProjectsViewModelProvider,
                toolsListViewModelProvider,
                modifier = Modifier.padding(defaultViewContentPaddings)
            )
        }
    }
}
