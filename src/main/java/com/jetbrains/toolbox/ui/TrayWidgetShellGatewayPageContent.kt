/*
 * Builds tray content for a gateway page: it resolves the page provider's view model once, then
 * returns a composable that renders GatewayUiPage with default padding.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.layout.views.getDefaultViewContentPaddings
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayUiPage
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalLayoutApi::class)
internal suspend fun TrayWidgetShell.gatewayPageContent(
    currentPage: Screen,
    scope: CoroutineScope,
): @Composable () -> Unit {
    // Callers must pass a Screen.GatewayUiPage; any other Screen throws ClassCastException.
    val page = currentPage as Screen.GatewayUiPage
    // uiScope receives coroutineScope while computation uses the caller's scope; a view model of
    // another type fails this cast.
    val vm = providerViewManager.providerView(
        providerId = page.providerId,
        uiScope = coroutineScope,
        computationScope = scope,
    ) as DevEnvironmentProviderViewModel
    // The lambda captures the already-resolved view model, so recompositions reuse it.
    return {
        GatewayUiPage(
            viewModel = page.pageModel,
            devEnvironmentProviderViewModel = vm,
            contentModifier = Modifier.padding(getDefaultViewContentPaddings()),
        )
    }
}
