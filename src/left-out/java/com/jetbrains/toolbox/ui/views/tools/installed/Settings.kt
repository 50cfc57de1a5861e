/*
 * Shows one installed tool as two tabs, Settings and About, built from the view model's current
 * state, and records tab switches and update actions in usage statistics. InstalledToolMeta reads
 * the view model's state flow, and a null state navigates back instead of drawing anything. Both
 * tabs place their content in a section that shares the same optional Footer. Footer logs a
 * statistics event and then forwards skip, update or cancel to the view model. The selected tab
 * index is saved for each channel id.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.components.BasicTabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.navigation.composableBack
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.views.tools.installed.components.AboutTool
import com.jetbrains.toolbox.ui.views.tools.installed.components.InstalledToolSettings
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItemTitleImpl

@Composable
fun ViewScope.InstalledToolMeta(viewModel: InstalledToolMetaViewModel) {
    val i18n = localI18n.current
    val statisticsManager = localStatisticsManager.current
    val state = viewModel.state.collectAsState().value
    // A null state means there is nothing to show, so the screen pops itself and returns before
    // any state field is read.
    if (state == null) {
        localNavigator.current.composableBack()
        return
    }

    ViewTitleEffect(ViewTitle(state.title.notr()))

    // Keying on channelId resets the tab to 0 when the channel changes, and rememberSaveable keeps
    // the index when the screen is recreated. Index 0 is Settings and 1 is About, matching the
    // order of tabItems.
    val selectedTab = rememberSaveable(state.channelId) {
        mutableStateOf(0)
    }

    val tabItems = listOf(
        TabSwitchItemTitleImpl(
            title = i18n.tr("Settings"),
            closable = false,
            contentPadding = PaddingValues(),
            content = {
                section.fill(footer = if(state.footer == null) null else  {
                    @Composable {
                        Footer(
                            state,
                            viewModel::skipUpdate,
                            viewModel::update,
                            viewModel::cancelUpdate
                        )
                    }
                }
                ) {
                    // If settings are absent, the Settings tab shows an empty body rather than
                    // failing.
                    state.settings?.let {
                        InstalledToolSettings(it, viewModel)
                    }
                }
            },
        ),
        TabSwitchItemTitleImpl(
            title = i18n.tr("About"),
            closable = false,
            contentPadding = PaddingValues(),
            content = {
                section.fill(footer = if(state.footer == null) null else  {
                    @Composable {
                        Footer(
                            state,
                            viewModel::skipUpdate,
                            viewModel::update,
                            viewModel::cancelUpdate
                        )
                    }
                }
            ) {
                state.about?.let {
                    AboutTool(
                        it,
                        remember(viewModel) { viewModel::relocate },
                        remember(viewModel) { viewModel::removeInstallPath }
                    )
                }
            }
            },
        ),
    )

    // Including state in the keys rebuilds the handler whenever the state changes, so the logged
    // toolId and build always match what is on screen. The EventGenerator argument is ignored, and
    // every tab click is logged as a mouse action.
    val onTabClick = remember<(Int, EventGenerator) -> Unit>(selectedTab, statisticsManager, state) {
        { tab, _ ->
            selectedTab.value = tab
            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
                // Any index other than 0 is logged as the About tab.
                this.tab = if(tab == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT
                tool = state.toolId
                build = state.build
            }
        }
    }

    BasicTabSwitch(tabItems, selectedTab.value, onTabClick)
}

/**
 * Draws nothing when state.footer is null. Otherwise it wraps each callback so that a statistics
 * event carrying the generator from ToolUpdateFooter is logged first, and the view model action
 * runs after it.
 */
@Composable
private fun Footer(
    state: InstalledToolMetaViewState,
    onSkip: () -> Unit,
    onUpdate: () -> Unit,
    onCancel: () -> Unit,
) {
    state.footer?.let {
        val statisticsManager = localStatisticsManager.current
        ToolUpdateFooter(
            it,
            onSkip = remember(statisticsManager, state, onSkip) {
                { generator: FusEnums.UIGenerator ->
                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                        this.action = FusEnums.UIAction.SKIP
                        this.generator = generator
                        this.tool = state.toolId
                        this.build = state.build
                    }
                    // The event is logged before the view model action runs, so the recorded
                    // toolId and build come from the state shown when the action was taken.
                    onSkip()
                }
            },
            onUpdate = remember(statisticsManager, state, onUpdate) {
                { generator: FusEnums.UIGenerator ->
                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                        this.action = FusEnums.UIAction.UPDATE
                        this.generator = generator
                        this.tool = state.toolId
                        this.build = state.build
                    }
                    onUpdate()
                }
            },
            onCancel = remember(statisticsManager, state, onCancel) {
                { generator: FusEnums.UIGenerator ->
                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                        this.action = FusEnums.UIAction.CANCEL
                        this.generator = generator
                        this.tool = state.toolId
                        this.build = state.build
                    }
                    onCancel()
                }
            },
        )
    }
}
