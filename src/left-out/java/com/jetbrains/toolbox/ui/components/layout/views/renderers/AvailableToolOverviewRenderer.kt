/*
 * Renders the overview screen of a tool that is available but not installed by handing everything
 * to renderRemoteEnvironmentModel. It passes two view-model providers: one asks toolViewManager
 * for the tool's meta, and the other asks a given EnvironmentViewManager within a coroutine scope.
 * It also passes a title built from the tool name and a content block that draws Overview with
 * whichever model it receives.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.tools.available.Overview
import kotlinx.coroutines.CoroutineScope

/**
 * UI renderer for a tool's overview
 *
 * @property toolViewManager access to tool's backend info
 * @constructor Create an instance of [AvailableToolOverviewRenderer]
 * @property environmentViewManagerFactory a [EnvironmentViewManagerFactory]
 */
class AvailableToolOverviewRenderer(
  private val toolViewManager: ToolViewManager,
  private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
  private val snackbarManager: SnackbarManager
) : UiRenderer<Screen.NewAvailableTool> {
  @Composable
  override fun render(data: Screen.NewAvailableTool) {
    // Both providers are wrapped in remember so their identity stays the same across
    // recompositions. The first is keyed on this as well as data because it captures
    // toolViewManager through the renderer, while the second captures only data.
    renderRemoteEnvironmentModel(
      data,
      environmentViewManagerFactory,
      snackbarManager,
      remember(this, data) { { toolViewManager.availableToolMeta(data.toolId, data.toolName) } },
      remember(data) {
        { environmentViewManager: EnvironmentViewManager, coroutineScope: CoroutineScope ->
          environmentViewManager.getAvailableToolMetaView(data.toolId, data.toolName, coroutineScope)
        }
      },
      ViewTitle(notr(data.toolName)),
      { model ->
        CompositionLocalProvider(LocalRemoteEnvironmentId provides data.devEnvironmentId) {
          // The provider makes data.devEnvironmentId readable as LocalRemoteEnvironmentId anywhere
          // inside Overview, and the selected tab is read from the screen data so it survives
          // recreation of the view.
          Overview(ViewScope, model, data.observableSelectedTab)
        }
      }
    )
  }
}
