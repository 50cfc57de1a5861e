/*
 * Builds the body of the tools list column as a lambda over ColumnScope. That lambda renders up to
 * two collapsible groups: installed tools and available tools. The outer function is not
 * composable itself; it only captures its arguments. The returned lambda runs during composition
 * and decides which groups appear from the shown installed list, the filter and the filtered
 * available list. Installed-group items and reorder actions come from ToolsListInstalledContent
 * and ToolsListReorderContent. The available group shares one visibility callback between its
 * title and its content, and tracks an in-progress expand or collapse in remembered state.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.components.gateway.GatewayAwareCollapsibleColumn
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * Traversable column scopes
 */

@Suppress("LongParameterList", "LongMethod", "CyclomaticComplexMethod")
internal fun ToolsListColumnContent(
    shownInstalledTools: List<InstalledToolViewState>,
    filter: String,
    filteredAvailableTools: List<AvailableToolViewState>,
    i18n: I18n,
    installedTools: State<List<InstalledToolViewState>>,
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
    finalAvailableToolsVisibility: State<Boolean>,
    tbeWarningVisible: Boolean,
    connectedToTbe: Boolean,
    onToolInstalling: () -> Unit
): @Composable ColumnScope.() -> Unit = {

    val showInstalledGroup = shownInstalledTools.isNotEmpty()
    val showAvailableGroup = filter.isEmpty() || filteredAvailableTools.isNotEmpty()

    if (showInstalledGroup) {
        // The installed group appears only when shownInstalledTools is non-empty. Its title is
        // looked up with a context string through I18n.trc, separate from the plain tr call used
        // for the available group.
        val installedHeaderTitle = i18n.trc("Installed tools list header title", "Installed")
        // Header clicks do nothing here, and the column's own reordering is switched off. Reorder
        // actions come from ToolsListReorderContent, which gets allowReordering and
        // listIsFiltered. The header gets zIndex 1f so it is drawn above siblings left at the
        // default zIndex of 0.
        GatewayAwareCollapsibleColumn(
            title = installedHeaderTitle,
            onTitleClick = {},
            isReorderEnabled = false,
            headerModifier = Modifier.zIndex(1f),
            contentAfterItems = {
                ToolsListInstalledContent(
                    filter,
                    installedTools,
                    i18n,
                    toolsListViewModel,
                    statisticsManager
                )
            },
            contentReorderActions = {
                ToolsListReorderContent(
                    allowReordering,
                    listIsFiltered,
                    shownInstalledTools,
                    scope,
                    toolsListViewModel,
                    onboardingViewModel,
                    informationalOnboardingFulfilled,
                    firstInstalledEntryModelState,
                    onToolLaunching,
                    statisticsManager,
                    onToolLaunched,
                    newUninstallingToolState
                )
            },
        )
        // The spacer appears only when both groups are shown. The available group shows when the
        // filter is empty or still matches some available tools. For example, a filter of "" with
        // no available tools still shows it, while a filter that matches none hides both the group
        // and the spacer.
        if (showAvailableGroup) {
            ToolsGroupSpacer()
        }
    }

    if (showAvailableGroup) {
        // Handle filter-dependent available tools visibility logic
        val onAvailableToolsVisibilityChange: () -> Unit = {
            if (filterDependentAvailableToolsVisibility.value == null) {
                // No filter-dependent value yet: let the storage manager handle it.
                scope.launch { ToolsListHideAvailableTools(storageManager) }
            } else {
                // Otherwise toggle the filter-dependent value.
                filterDependentAvailableToolsVisibility.value = !filterDependentAvailableToolsVisibility.value!!
            }
        }

        // Remembered across recompositions of this lambda. It becomes true when onExpandingChange
        // fires and false again when onExpandingStateChange fires, so
        // ToolsListAvailableGroupContent can see whether a toggle is under way.
        val isTogglingAvailableToolsVisibility = remember { mutableStateOf(false) }
        // Expansion follows finalAvailableToolsVisibility.value rather than state kept inside the
        // column. The title click and the content both get onAvailableToolsVisibilityChange. While
        // filterDependentAvailableToolsVisibility is null, that callback launches
        // ToolsListHideAvailableTools on scope; otherwise it flips the value, so true becomes
        // false. The two expanding callbacks are wrapped in remember so the same lambda instances
        // are kept across recompositions.
        GatewayAwareCollapsibleColumn(
            contentAfterItems = ToolsListAvailableContent(
                filteredAvailableTools,
                tbeWarningVisible,
                finalAvailableToolsVisibility,
                i18n,
                onAvailableToolsVisibilityChange
            ),
            title = i18n.tr("List of available tools"),
            onTitleClick = onAvailableToolsVisibilityChange,
            isExpanded = finalAvailableToolsVisibility.value,
            onExpandingChange = remember { { _: Boolean -> isTogglingAvailableToolsVisibility.value = true } },
            onExpandingStateChange = remember { { _: Boolean -> isTogglingAvailableToolsVisibility.value = false } },
            contentBelowHeader = ToolsListAvailableGroupContent(
                tbeWarningVisible,
                filteredAvailableTools,
                connectedToTbe,
                onboardingViewModel,
                isTogglingAvailableToolsVisibility,
                toolsListViewModel,
                onToolInstalling,
            )
        )
    }
}
