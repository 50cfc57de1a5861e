/*
 * Hosts the tools list in a TraversableColumn. It passes the lambda built by
 * ToolsListColumnContent, along with the constant 9 and an array of the current installed tools,
 * filtered available tools, available-tools visibility and filter text. All group layout and
 * behaviour lives in that lambda; this function only gathers and forwards values.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.traversal.TraversableColumn

/**
 * Composable entry point for the list. Every parameter is handed to ToolsListColumnContent, and
 * four of them also go into the array given to TraversableColumn.
 */
@Composable
@Suppress("LongParameterList")
internal fun ToolsListContent(
    filteredAvailableTools: List<AvailableToolViewState>,
    filter: String,
    installedTools: State<List<InstalledToolViewState>>,
    finalAvailableToolsVisibility: State<Boolean>,
    shownInstalledTools: List<InstalledToolViewState>,
    i18n: I18n,
    toolsListViewModel: ToolsListViewModel,
    statisticsManager: StatisticsManager,
    allowReordering: Boolean,
    listIsFiltered: Boolean,
    scope: CoroutineScope,
    onboardingViewModel: OnboardingViewModel,
    informationalOnboardingFulfilled: Boolean,
    firstInstalledEntryModelState: MutableState<InstalledToolViewState?>,
    onToolLaunching: () -> Unit,
    onToolLaunched: () -> Unit,
    newUninstallingToolState: MutableState<NewToolUninstallInfo?>,
    filterDependentAvailableToolsVisibility: MutableState<Boolean?>,
    storageManager: StorageManager,
    tbeWarningVisible: Boolean,
    connectedToTbe: Boolean,
    onToolInstalling: () -> Unit
) {
    // Reading installedTools.value and finalAvailableToolsVisibility.value here subscribes this
    // composable to those states. A change to either recomposes it, which rebuilds both the array
    // and the content lambda with freshly captured arguments.
    TraversableColumn(
        9,
        arrayOf(
            installedTools.value,
            filteredAvailableTools,
            finalAvailableToolsVisibility.value,
            filter
        ),
        content = ToolsListColumnContent(
            shownInstalledTools,
            filter,
            filteredAvailableTools,
            i18n,
            installedTools,
            toolsListViewModel,
            statisticsManager,
            allowReordering,
            listIsFiltered,
            scope,
            onboardingViewModel,
            informationalOnboardingFulfilled,
            firstInstalledEntryModelState,
            onToolLaunching,
            onToolLaunched,
            newUninstallingToolState,
            filterDependentAvailableToolsVisibility,
            storageManager,
            finalAvailableToolsVisibility,
            tbeWarningVisible,
            connectedToTbe,
            onToolInstalling
        )
    )
}
