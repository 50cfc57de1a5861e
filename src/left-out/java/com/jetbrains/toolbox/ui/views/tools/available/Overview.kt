/*
 * Renders a two-tab panel for one available tool. The Overview tab shows the HTML description, the
 * links and, when present, an install footer. The Versions tab shows a grid of versions from a
 * separate versions view model. Both tabs read state collected from the view models, and installs,
 * Overview-tab cancels and tab switches are logged to the availableTools counter. The selected tab
 * is kept in a MutableState whose enum ordinal doubles as the item index.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.nonBreakable
import com.jetbrains.toolbox.ui.components.BasicTabSwitch
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.TabSwitchItemTitleImpl

/**
 * The default selectedTab is remembered, so it survives recomposition; passing one in lets the
 * caller keep or set the open tab.
 */
@Composable
fun ViewScope.Overview(
    toolMeta: AvailableToolMetaViewModel,
    selectedTab: MutableState<ToolOverviewTabs> = remember { mutableStateOf(ToolOverviewTabs.Overview) }
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // The delegated state is read inside the click lambdas when they run, so logging uses the
    // toolOverview current at click time.
    val state by toolMeta.state.collectAsState()
    val toolVersionsViewModel = toolMeta.toolVersionsViewModel
    val toolVersionsUiState by toolVersionsViewModel.state.collectAsState()
    val items = listOf(
        TabSwitchItemTitleImpl(i18n.tr("Overview"), showBadge = false, contentPadding = PaddingValues()) {
            // When installFooter is null, the let yields null and the section is filled without a
            // footer; otherwise the footer state is captured as it.
            section.fill(footer = state.installFooter?.let {
                {
                    ToolInstallFooter(
                        footerState = it,
                        onRequestInstall = { distributionId, from ->
                            statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                // The event is logged first, then install is requested, so it is
                                // recorded even if the install later fails.
                                action = FusEnums.UIAction.INSTALL
                                generator = from
                                tool = state.toolOverview.toolId
                                build = state.toolOverview.bestDistribution.buildNumber
                            }
                            toolMeta.install(distributionId)
                        },
                        onRequestCancelInstall = { channelId, from ->
                            statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                action = FusEnums.UIAction.CANCEL
                                generator = from
                                tool = state.toolOverview.toolId
                                build = state.toolOverview.bestDistribution.buildNumber
                            }
                            toolMeta.cancelInstallation(channelId)
                        })
                }
            },) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    SimpleHtmlView(
                        state.toolOverview.htmlDescription.nonBreakable("C++")
                    )
                    separator()
                    ToolLinks(
                        state.toolOverview.links
                    )
                }
            }
        },
        TabSwitchItemTitleImpl(i18n.tr("Versions"), contentPadding = PaddingValues()) {
            section.list {
                ToolVersionsGrid(
                    toolVersions = toolVersionsUiState.versions,
                    allowCancelUnmanaged = toolMeta.isRemote,
                    onRequestCancel = { version, _ ->
                        version.channelId?.let(toolVersionsViewModel::cancel)
                    },
                    onRequestInstall = { version, from, isUnmanaged ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                            action = FusEnums.UIAction.INSTALL
                            generator = from
                            tool = version.toolId
                            source = FusEnums.UISource.TOOL_VERSIONS
                            build = version.buildNumber
                        }
                        toolVersionsViewModel.install(version.distributionId, version.toolName, isUnmanaged)
                    })
            }
        }
    )
    BasicTabSwitch(
        items = items, selectedItemIndex = selectedTab.value.ordinal,
        onSelectedItemIndexChanged = remember(selectedTab, statisticsManager) {
            { index, _ ->
                selectedTab.value = ToolOverviewTabs.entries[index]
                statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                    // selectedTab was already updated above, so this reports the newly opened tab.
                    // Any tab other than Overview is reported as VERSIONS.
                    tab = if (selectedTab.value == ToolOverviewTabs.Overview) {
                        FusEnums.UITab.OVERVIEW
                    } else {
                        FusEnums.UITab.VERSIONS
                    }
                }
            }
        })
    // A tool with no installed version counts as explored once its overview is shown
    LaunchedEffect(toolVersionsUiState) {
        if (!toolVersionsUiState.versions.any { it.isInstalled }) {
            toolMeta.explored()
        }
    }
}
