/*
 * Builds the composable content for a provider's page from a GatewayUiPage screen, creating the
 * provider view model once before returning a lambda that renders it.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayUiPage
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalLayoutApi::class)
internal suspend fun MainWindowShell.gatewayUiPageLoader(
    computationScope: CoroutineScope,
    currentScreen: Screen,
): @Composable () -> Unit {
    // The cast throws unless the screen is a Screen.GatewayUiPage; the smart cast also lets the
    // lambda read pageModel.
    val providerId = (currentScreen as Screen.GatewayUiPage).providerId
    val viewModel = providerViewManager.providerView(
        providerId,
        coroutineScope,
        computationScope = computationScope,
    )
    return {
        GatewayUiPage(
            viewModel = currentScreen.pageModel,
            devEnvironmentProviderViewModel = viewModel,
        )
    }
}
