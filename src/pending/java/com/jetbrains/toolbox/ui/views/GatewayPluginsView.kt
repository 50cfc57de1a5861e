package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel
import com.jetbrains.toolbox.ui.components.Loader

class GatewayPluginsView(private val pluginViewManager: PluginViewManager) : UiRenderer<Screen.GatewayPlugins> {
  @Composable
  override fun render(data: Screen.GatewayPlugins) {
    View(data, content = {
      val coroutineScope = rememberComputationScope()
      val viewModel = remember(coroutineScope) {
        // Keyed on the scope, so the view model is rebuilt only when the computation scope
        // changes, not on each recomposition.
        pluginViewManager.pluginsList(coroutineScope)
      }
      val viewState by viewModel.state.collectAsState()

      if (viewState.installed.isEmpty() && !viewState.isLoading() && viewState.available.isEmpty()) {
        // Reached only when nothing is installed, nothing is available and loading has finished;
        // while loading with no plugins, the scrollable area with the loader is shown instead.
        EmptyPluginsList()
      }
      else {
        scrollableArea {
          // Read here so both lists' click handlers capture the same navigator.
          val navigator = localNavigator.current

          if (viewState.installed.isNotEmpty()) {
            section.list {
              InstalledPluginsList(
                viewState.installed,
                viewState.updatesReadyToApply,
                updateAll = { viewModel.updateAll() },
                update = { plugin -> viewModel.update(plugin.id) },
                uninstall = { plugin -> viewModel.uninstall(plugin.id) },
                onPluginClick = { plugin -> navigator.navigateToPlugin(plugin) }
              )
            }
          }

          // Loading hides only the available list; installed plugins above stay listed and
          // actionable meanwhile.
          if (viewState.isLoading()) {
            Loader(modifier = Modifier.fillMaxWidth(), arrangement = Arrangement.Center)
          }
          else if (viewState.available.isNotEmpty()) {
            section.list {
              AvailablePluginsList(
                viewState.available,
                install = { plugin -> viewModel.install(plugin.id) },
                onPluginClick = { plugin -> navigator.navigateToPlugin(plugin) })
            }
          }
        }
      }
    })
  }
}
