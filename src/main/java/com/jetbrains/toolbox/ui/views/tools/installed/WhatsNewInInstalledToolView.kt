/*
 * Renders the what's-new screen for an installed tool, with an optional update footer. The view
 * model comes from renderRemoteEnvironmentModel, which gets two factories keyed by the screen's
 * channel id and displayForUpdate flag: one on toolViewManager, and one on an environment manager
 * that takes a coroutine scope. The view collects the model's state and shows the what's-new
 * content. Each footer button logs a statistics event and then calls the matching view-model
 * action.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.WhatsNew
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.localRemoteEnvironmentId
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.views.renderRemoteEnvironmentModel
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

class WhatsNewInInstalledToolView(
  private val toolViewManager: ToolViewManager,
  private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
  private val snackbarManager: SnackbarManager
) : UiRenderer<Screen.WhatsNewInInstalledTool> {
  @Composable
  override fun render(data: Screen.WhatsNewInInstalledTool) {
    // Passes both factories, the screen title and a trailing lambda that receives the view model
    // to draw.
    renderRemoteEnvironmentModel(
      data,
      environmentViewManagerFactory,
      snackbarManager,
      { toolViewManager.getWhatsNewInInstalledToolViewModel(data.channelId, data.displayForUpdate) },
      { manager, scope -> manager.getWhatsNewInInstalledToolViewModel(data.channelId.value, data.displayForUpdate, scope) },
      data.title
    ) { viewModel ->
      CompositionLocalProvider(localRemoteEnvironmentId provides data.devEnvironmentId) {
        // Everything inside View reads localRemoteEnvironmentId as this screen's devEnvironmentId.
        View(data) {
          val navigator = localNavigator.current
          // Until the state flow holds a non-null value the view stays empty; collectAsState
          // recomposes on each new value.
          val state = viewModel.state.collectAsState().value ?: return@View
          val statisticsManager = localStatisticsManager.current
          // A state without whatsNew content also leaves the view empty, footer included.
          val whatsNew = state.whatsNew ?: return@View
          // The footer shows only while displayFooter is true; otherwise footer is null.
          val footer = if (state.displayFooter) state.footer else null

          // The footer composable is built only for a non-null footer, so section.fill otherwise
          // gets null and draws no footer.
          section.fill(
            footer = footer?.let {
              @Composable {
                // Every callback logs before acting; only skip also navigates back, while update
                // and cancel leave the screen open.
                ToolUpdateFooter(
                  viewState = it,
                  onSkip = { uiGenerator ->
                    logWhatsNewEvent(statisticsManager, FusEnums.UIAction.SKIP, uiGenerator, state.dataVersion, state.build)
                    viewModel.skipUpdate()
                    navigator.back()
                  },
                  onUpdate = { uiGenerator ->
                    logWhatsNewEvent(statisticsManager, FusEnums.UIAction.UPDATE, uiGenerator, state.dataVersion, state.build)
                    viewModel.update()
                  },
                  onCancel = { uiGenerator ->
                    logWhatsNewEvent(statisticsManager, FusEnums.UIAction.CANCEL, uiGenerator, state.dataVersion, state.build)
                    viewModel.cancelUpdate()
                  },
                )
              }
            },
            content = {
              WhatsNew(whatsNew)
            },
          )
        }
      }
    }
  }
}

/**
 * Logs one whatsNew UI counter event whose builder sets action, generator, tool and a build that
 * may be null.
 */
private fun logWhatsNewEvent(
  statisticsManager: StatisticsManager, uiAction: FusEnums.UIAction, uiGenerator: FusEnums.UIGenerator, toolId: ToolId, buildNumber: BuildNumber?,
) = statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
  action = uiAction
  generator = uiGenerator
  tool = toolId
  build = buildNumber
}
