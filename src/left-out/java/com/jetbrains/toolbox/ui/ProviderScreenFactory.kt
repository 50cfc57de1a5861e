/*
 * Builds the composable for a provider page. It fetches the provider view model for the screen's
 * providerId before composition. It then returns a composable that renders GatewayUiPage with that
 * model and the screen's pageModel. currentScreen must be a Screen.GatewayUiPage, or the casts
 * throw.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayUiPage
import kotlinx.coroutines.CoroutineScope

private class ProviderScreenFactory(
    private val ui: ToolboxUi,
    private val currentScreen: Screen,
    private val computationScope: CoroutineScope,
) {
    suspend operator fun invoke(): @Composable () -> Unit {
        val providerViewModel = ui.providerViewManager.providerView(
            providerId = (currentScreen as Screen.GatewayUiPage).providerId,
            coroutineScope = ui.coroutineScope,
            computationScope = computationScope,
        )

        return {
            GatewayUiPage(
                providerViewModel = providerViewModel,
                pageModel = (currentScreen as Screen.GatewayUiPage).pageModel
            )
        }
    }
}
