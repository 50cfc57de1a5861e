/*
 * Renders the "What's New" screen for a tool installed in an environment, driven by the screen's
 * channel id, update flag, title and environment id. The render method builds two view-model
 * factories, one over ToolViewManager and one over a given EnvironmentViewManager and
 * CoroutineScope. It passes both, with the title, to renderRemoteEnvironmentModel, whose content
 * lambda receives a model and draws WhatsNew.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.tools.installed.WhatsNew

import kotlinx.coroutines.CoroutineScope

/**
 * [UiRenderer] for [Screen.WhatsNewInInstalledTool], which is used to display the "What's New"
 * list for a tool that is already installed in an environment.
 *
 * This renderer sets up view models and rendering logic for the environment-specific "What's New" screen.
 */
class WhatsNewInInstalledToolRenderer(
  private val toolViewManager: ToolViewManager,
  private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
  private val snackbarManager: SnackbarManager,
) : UiRenderer<Screen.WhatsNewInInstalledTool> {

  @Composable
  override fun render(data: Screen.WhatsNewInInstalledTool) {
    // The remember keys keep each factory lambda stable across recompositions; a new lambda is
    // built only when data changes, or for the tool factory also the renderer.
    renderRemoteEnvironmentModel(
      data = data,
      environmentViewManagerFactory = environmentViewManagerFactory,
      snackbarManager = snackbarManager,

      toolViewModel = remember(this, data) {
        { toolViewManager.getWhatsNewInInstalledToolViewModel(data.channelId, data.displayForUpdate) }
      },

      environmentViewModel = remember(data) {
        { environmentViewManager: EnvironmentViewManager, coroutineScope: CoroutineScope ->
          environmentViewManager.getWhatsNewInInstalledToolViewModel(data.channelId, data.displayForUpdate, coroutineScope)
        }
      },
      titleText = data.title,
    ) {
      // Binding devEnvironmentId here makes LocalRemoteEnvironmentId inside WhatsNew resolve to
      // this screen's environment instead of any outer value.
      CompositionLocalProvider(LocalRemoteEnvironmentId provides data.devEnvironmentId) {
        WhatsNew(ViewScope, it)
      }
    }
  }
}
