/*
 * Renders the details screen for a tool that can be installed, with either a local view model from
 * ToolViewManager or a remote one from an EnvironmentViewManager; renderRemoteEnvironmentModel
 * takes both factories and hands the resulting view model to the content lambda as vm. The content
 * is a two-tab switch. The Overview tab shows the HTML description, links and an optional install
 * footer, and the Versions tab shows a grid of versions. The selected tab lives in the screen's
 * observableSelectedTab, so the switch reads its start index from there and writes each change
 * back. Install, install-cancel and tab-open actions log a usage event through the statistics
 * logger, while cancelling from the versions grid logs nothing.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.nonBreakable
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.BasicTabSwitch
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.renderRemoteEnvironmentModel
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import kotlinx.coroutines.CoroutineScope

/**
 * Screen renderer for Screen.NewAvailableTool that keeps the three collaborators it needs to build
 * view models and report errors for the whole render.
 */
class AvailableToolDetailsView(
    private val toolViewManager: ToolViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager,
) :
    UiRenderer<Screen.NewAvailableTool> {

    @Composable
    override fun render(data: Screen.NewAvailableTool) {
        // Keyed on both the renderer and the screen data, so the factory lambda is rebuilt only
        // when either changes; the lambda itself only describes how to build the local view model,
        // and building it is left to renderRemoteEnvironmentModel.
        val vmCreator = remember(this, data) {
            {
                toolViewManager.availableToolMeta(
                    toolId = data.toolId,
                    toolName = data.toolName
                )
            }
        }
        // Keyed only on data because it uses nothing from the renderer; the caller supplies the
        // environment manager and a coroutine scope, which is forwarded as publishCoroutineScope.
        val remoteVmCreator = remember(data) {
            { environmentViewManager: EnvironmentViewManager, cs: CoroutineScope ->
                environmentViewManager.getAvailableToolMetaView(
                    toolId = data.toolId,
                    toolName = data.toolName,
                    publishCoroutineScope = cs
                )
            }
        }
        // The loading title comes straight from the screen's tool name because vm state does not
        // exist yet while the model loads.
        renderRemoteEnvironmentModel(
            screen = data,
            environmentViewManagerFactory = environmentViewManagerFactory,
            snackbarManager = snackbarManager,
            localViewModelFactory = vmCreator,
            remoteViewModelFactory = remoteVmCreator,
            loadingTitle = ViewTitle(title = data.toolName.notr()),
        ) { vm ->
            CompositionLocalProvider(LocalRemoteEnvironmentId.provides(data.devEnvironmentId)) {
                // Composition locals are read inside View's content so that the callbacks below
                // capture the values in effect for this screen and window.
                View(data) {
                    val statisticsManager = LocalStatisticsManager.current
                    val strings = LocalI18n.current
                    val windowIdName = LocalWindowId.current.name
                    val observableSelectedTab = data.observableSelectedTab

                    // Because state is a delegated State, the install and cancel lambdas below
                    // read its current value each time they run, not a snapshot taken at
                    // composition.
                    val state by vm.state.collectAsState()
                    val toolVersionsViewModel = vm.toolVersionsViewModel
                    val versionsState by toolVersionsViewModel.state.collectAsState()
                    // The order of this list must match AvailableToolDetailsTabs, because
                    // onSelected maps a tab index to entries[index] and the initial index is an
                    // enum ordinal.
                    val tabs =
                        listOf(
                            TabSwitchItemTitleImpl(
                                title = strings.tr("Overview"),
                                scrollable = false,
                                contentPadding = PaddingValues(),
                            ) {
                                // When installFooter is null, the let yields null and the Overview
                                // tab has no footer at all.
                                section.fill(
                                    footer = state.installFooter?.let {
                                        {
                                            ToolInstallFooter(
                                                viewState = it,
                                                onInstall = { distributionId, eventGenerator ->
                                                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                                        action = FusEnums.UIAction.INSTALL
                                                        generator = eventGenerator
                                                        // The tool id and build in the event come from the
                                                        // overview's original distribution, not from the
                                                        // distributionId the footer passes to install.
                                                        tool = state.toolOverview.toolId
                                                        build =
                                                            state.toolOverview.originalDistributionId.buildNumber
                                                        this.windowId = windowIdName
                                                    }
                                                    vm.install(distributionId)
                                                },
                                                onCancel = { channelId, eventGenerator ->
                                                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                                        action = FusEnums.UIAction.CANCEL
                                                        generator = eventGenerator
                                                        tool = state.toolOverview.toolId
                                                        build =
                                                            state.toolOverview.originalDistributionId.buildNumber
                                                        this.windowId = windowIdName
                                                    }
                                                    vm.cancelInstallation(channelId)
                                                }
                                            )
                                        }
                                    },
                                    content = {
                                        Column(
                                            verticalArrangement = Arrangement.Top,
                                            horizontalAlignment = Alignment.Start
                                        ) {
                                            SimpleHtmlView(
                                                state.toolOverview.htmlDescription.nonBreakable(
                                                    "C++"
                                                )
                                            )
                                            // The separator keeps the description apart from the
                                            // links block in this top-aligned column.
                                            separator()
                                            ToolLinks(state.toolOverview.links)
                                        }
                                    }
                                )
                            },
                            TabSwitchItemTitleImpl(
                                title = strings.tr("Versions"),
                                contentPadding = PaddingValues(),
                            ) {
                                section.list {
                                    // Read inside the list builder so the grid gets the view
                                    // model's current remote flag on each composition.
                                    val isRemote = vm.isRemote
                                    // Remembered per versions view model so the grid keeps a
                                    // stable callback; versions without a channelId are ignored,
                                    // and the event generator is unused, so cancelling here logs
                                    // no event.
                                    val onCancel: (ToolVersionUiState, FusEnums.UIGenerator) -> Unit =
                                        remember(toolVersionsViewModel) {
                                            { version, _ ->
                                                version.channelId?.let { channelId ->
                                                    toolVersionsViewModel.cancel(channelId)
                                                }
                                            }
                                        }

                                    // Remembered on the logger owner, window name and versions
                                    // view model; the event uses the version's own tool id and
                                    // build plus the TOOL_VERSIONS source, and then the install
                                    // gets the unmanaged flag exactly as the grid passed it.
                                    val onInstall: (
                                        ToolVersionUiState,
                                        FusEnums.UIGenerator,
                                        Boolean
                                    ) -> Unit
                                        = remember(
                                            statisticsManager,
                                            windowIdName,
                                            toolVersionsViewModel
                                        ) {
                                            { version, eventGenerator, isUnmanaged ->
                                                statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                                    action = FusEnums.UIAction.INSTALL
                                                    generator = eventGenerator
                                                    tool = version.toolId
                                                    source = FusEnums.UISource.TOOL_VERSIONS
                                                    build = version.buildNumber
                                                    this.windowId = windowIdName
                                                }
                                                toolVersionsViewModel.install(
                                                    version.distributionId,
                                                    version.toolName,
                                                    isUnmanaged
                                                )
                                            }
                                        }
                                    // The grid gets the version list from the collected versions
                                    // state, so install and cancel progress reported by the
                                    // versions view model redraws it.
                                    ToolVersionsGrid(
                                        toolVersions = versionsState.availableVersions,
                                        isRemote = isRemote,
                                        onItemCancel = onCancel,
                                        onItemInstall = onInstall
                                    )
                                }
                            },
                        )
                    // The start index is the enum ordinal, for example Overview, first in the
                    // list, gives 0 and opens the first tab; later changes go through onSelected.
                    val initiallySelected =
                        observableSelectedTab.value.ordinal
                    // The new tab is stored by index first, for example targetTab 1 maps to
                    // entries[1], so the event reads the updated value. Any tab other than
                    // Overview is logged as VERSIONS, and the generator is always MOUSE whatever
                    // uiGenerator carries.
                    val onSelected = remember(observableSelectedTab, statisticsManager, windowIdName) {
                        { targetTab: Int, uiGenerator: EventGenerator? ->
                            observableSelectedTab.value =
                                AvailableToolDetailsTabs.entries[targetTab]
                            statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                action = FusEnums.UIAction.OPEN
                                generator = FusEnums.UIGenerator.MOUSE
                                tab =
                                    if (observableSelectedTab.value == AvailableToolDetailsTabs.Overview) {
                                        FusEnums.UITab.OVERVIEW
                                    } else {
                                        FusEnums.UITab.VERSIONS
                                    }
                                this.windowId = windowIdName
                            }
                        }
                    }
                    // The switch shows the tab list above, starts at the stored index and reports
                    // each change to onSelected.
                    BasicTabSwitch(
                        items = tabs,
                        selectedTabIndex = initiallySelected,
                        onSwitch = onSelected
                    )

                    // The tool counts as explored once none of its versions is installed.
                    LaunchedEffect(versionsState) {
                        // Keyed on versionsState, so this check runs again with each new versions
                        // state, and vm.explored() may be called more than once.
                        if (versionsState.availableVersions.none { it.isInstalled }) {
                            vm.explored()
                        }
                    }
                }
            }
        }
    }
}
