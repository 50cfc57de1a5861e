/*
 * Shows the details screen of one installed tool, whether the tool is local or on a remote
 * environment. renderRemoteEnvironmentModel receives both a local view model factory, which goes
 * through ToolViewManager by channel id, and a remote one, which goes through an
 * EnvironmentViewManager, and hands the resulting InstalledToolMetaViewModel to the content
 * lambda. That lambda collects the view model's state, sets the title from it and builds a
 * Settings tab and an About tab. Each tab shows the same update footer whenever the state has one.
 * Tab switches and footer actions log a usage counter tagged with the tool id and build before the
 * view model's own action runs.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.BasicTabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.composableBack
import com.jetbrains.toolbox.ui.views.renderRemoteEnvironmentModel
import com.jetbrains.toolbox.ui.views.tools.installed.components.AboutTool
import com.jetbrains.toolbox.ui.views.tools.installed.components.InstalledToolSettings
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState

class InstalledToolDetailsView(
    private val toolViewManager: ToolViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager,
) : UiRenderer<Screen.InstalledToolMeta> {

  @Composable
  override fun render(data: Screen.InstalledToolMeta) {
    // Both factory lambdas sit in remember, so a recomposition with the same screen data reuses
    // the same lambda objects, and new screen data builds fresh ones; until the state is known,
    // the title comes from data.data.toolName.
    renderRemoteEnvironmentModel(
        screen = data,
        environmentViewManagerFactory = environmentViewManagerFactory,
        snackbarManager = snackbarManager,
        localViewModelFactory = remember(this, data) {
          {
            toolViewManager.installedToolMeta(data.data.channelId)
          }
        },
        remoteViewModelFactory = remember(data) { { manager: EnvironmentViewManager, scope: CoroutineScope -> manager.getInstalledToolsMetaView(data.data, scope) } },
        loadingTitle = ViewTitle(title = data.data.toolName.notr()),
    ) { viewModel: InstalledToolMetaViewModel ->
      View(data) {
        val i18n = LocalI18n.current
        val statisticsManager = LocalStatisticsManager.current
        // Without a state for the tool there is nothing to show, so leave the screen
        val viewState = viewModel.state.collectAsState().value ?: run {
          // composableBack navigates away, and the early return skips the title, the tabs and the
          // logging for this composition.
          LocalNavigator.current.composableBack()
          return@View
        }
        // Once state is available, the title is replaced by the one from the view state.
        ViewTitleEffect(ViewTitle(title = viewState.title.notr()))

        // The key is the channel id, so another tool starts on tab 0 while the same tool keeps its
        // tab across recreation; index 0 is Settings and 1 is About.
        var selectedTab by rememberSaveable(viewState.channelId) {
          mutableStateOf(0)
        }

        val items = listOf(
            TabSwitchItemTitleImpl(i18n.tr("Settings"), scrollable = false, contentPadding = PaddingValues()) {
              // The footer lambda exists only when viewState.footer is non-null, so a null footer
              // gives the section no footer at all.
              section.fill(footer = viewState.footer?.let {
                @Composable {
                  // Each method reference is remembered per view model, so recompositions pass
                  // Footer the same function objects until the view model changes.
                  Footer(viewState, remember(viewModel) { viewModel::skipUpdate }, remember(viewModel) { viewModel::update }, remember(viewModel) { viewModel::cancelUpdate })
                }
              }) {
                // When settings is null, return@fill leaves the section body empty, but the footer
                // is still shown.
                InstalledToolSettings(
                    viewState.settings ?: return@fill,
                    viewModel
                )
              }
            },
            TabSwitchItemTitleImpl(i18n.tr("About"), scrollable = false, contentPadding = PaddingValues()) {
              section.fill(footer = viewState.footer?.let {
                @Composable {
                  Footer(viewState, remember(viewModel) { viewModel::skipUpdate }, remember(viewModel) { viewModel::update }, remember(viewModel) { viewModel::cancelUpdate })
                }
              }) {
                // The about data follows the same rule: null gives an empty body under the footer.
                AboutTool(viewState.about ?: return@fill, remember(viewModel) { viewModel::logFileExists }, remember(viewModel) { viewModel::showLogFiles })
              }
            },
        )

        // The selected index is stored before logging. Index 0 is logged as SETTINGS and any other
        // index as ABOUT, so a third tab would be reported as ABOUT.
        BasicTabSwitch(items, selectedTab, onSwitch = { index, _ ->
          selectedTab = index
          statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            tab = if (index == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT
            tool = viewState.toolId
            build = viewState.build
          }
        })
      }
    }
  }
}

@Composable
private fun Footer(viewState: InstalledToolMetaViewState, onSkipUpdate: () -> Unit, onUpdate: () -> Unit, onCancelUpdate: () -> Unit) {
    val footer = viewState.footer
    // A null footer renders nothing, even though both callers already check for null.
    if (footer == null) return

    val statisticsManager = LocalStatisticsManager.current
    // In each of the three callbacks, the generator given by ToolUpdateFooter is logged with the
    // matching action before the view model callback runs, so the event is recorded even if the
    // callback fails.
    ToolUpdateFooter(
        footer,
        { generator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                action = FusEnums.UIAction.SKIP
                this.generator = generator
                tool = viewState.toolId
                build = viewState.build
            }
            onSkipUpdate()
        },
        { generator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                action = FusEnums.UIAction.UPDATE
                this.generator = generator
                tool = viewState.toolId
                build = viewState.build
            }
            onUpdate()
        },
        { generator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                action = FusEnums.UIAction.CANCEL
                this.generator = generator
                tool = viewState.toolId
                build = viewState.build
            }
            onCancelUpdate()
        }
    )
}
