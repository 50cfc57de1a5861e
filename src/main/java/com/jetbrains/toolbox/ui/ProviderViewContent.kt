/*
 * Resolves a provider screen's view model before composition, then returns a composable that shows
 * it, with callbacks that look up projects and tools by environment id.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayProviderView
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the provider view model and returns the composable that shows it.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun MainWindowShell.gatewayProviderLoader(
  currentScreen: Screen,
  computationScope: CoroutineScope,
): @Composable () -> Unit {
  // Both casts throw unless the screen is GatewayProvider and the returned view is a
  // DevEnvironmentProviderViewModel.
  val baseEnvironmentsViewModel = providerViewManager.providerView(
    providerId = (currentScreen as Screen.GatewayProvider).providerId,
    uiScope = coroutineScope,
    refresh = currentScreen.refresh,
    initialExpanded = currentScreen.initialExpanded,
    computationScope = computationScope,
  ) as DevEnvironmentProviderViewModel

  return {
    // Keyed on the shell, so the callback stays the same object across recompositions.
    val getProjectList = remember(this) {
      { devEnvId: DevEnvironmentId ->
        projectViewManager.remoteProjectList(devEnvId)
      }
    }

    // The factory may return null, in which case no tools list is given.
    val getToolsList = remember(this) {
      { devEnvId: DevEnvironmentId ->
        environmentViewManagerFactory.create(devEnvId)?.toolsListViewModel
      }
    }

    GatewayProviderView(
      viewModel = baseEnvironmentsViewModel,
      getProjectList = getProjectList,
      getToolsList = getToolsList
    )
  }
}
