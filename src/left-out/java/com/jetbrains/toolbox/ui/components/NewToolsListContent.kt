/*
 * Renders a tools list as up to two collapsible groups, installed tools and available tools,
 * inside one traversable column. The owning screen computes every list, flag and state holder and
 * passes them in, so this class only decides which group appears and wires callbacks and shared
 * state into the group components. Each group is shown only when its list has entries. The
 * available group's expansion is read from finalAvailableToolsVisibilityState, and its header
 * click either marks fresh tools as seen through storage or flips the filter-dependent override.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex

import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.jetbrains.toolbox.viewmodel.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import com.jetbrains.toolbox.i18n.gettext.I18n

import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.traversal.TraversableColumn

/**
 * The constructor values are plain snapshots, while the State and MutableState parameters are
 * holders that the composable reads from or writes to when it runs.
 */
class NewToolsListContent(private val shownInstalledTools: List<InstalledToolViewState>,
                          private val filteredAvailableTools: List<AvailableToolViewState>,
                          private val i18n: I18n,
                          private val filter: String,
                          private val installedToolsState: State<List<InstalledToolViewState>>,
                          private val toolsListViewModel: ToolsListViewModel,
                          private val statisticsManager: StatisticsManager,
                          private val listIsFiltered: Boolean,
                          private val scope: CoroutineScope,
                          private val newUninstallingToolState: MutableState<NewToolUninstallInfo?>,
                          private val informationalOnboardingFulfilledState: State<Boolean>,
                          private val firstInstalledEntryModelState: MutableState<InstalledToolViewState?>,
                          private val onToolLaunching: () -> Unit,
                          private val onToolLaunched: () -> Unit,
                          private val filterDependentAvailableToolsVisibility: MutableState<Boolean?>,
                          private val storageManager: StorageManager,
                          private val finalAvailableToolsVisibilityState: State<Boolean>,
                          private val anyUnseenFreshTools: Boolean,
                          private val onToolInstalling: () -> Unit
) {
    /**
     * The class is called like a function, so the caller recomposes it by invoking the instance
     * inside its own composition.
     */
    @Composable
    operator fun invoke() {
        // The full installed list, the filtered available list, the resolved visibility and the
        // filter text are passed as mainGroups.
        TraversableColumn(
            9,
            mainGroups = arrayOf(
                installedToolsState.value,
                filteredAvailableTools,
                finalAvailableToolsVisibilityState.value,
                filter,
            )
        ) {
            // Both flags are computed before either group is emitted, because the installed items
            // also receive whether the available group follows them.
            val installedGroupVisible = shownInstalledTools.isNotEmpty()
            val availableGroupVisible = filteredAvailableTools.isNotEmpty()

            if (installedGroupVisible) {
                // The header gets the whole installed-tools state and the filter, while the rows
                // get only the shown subset. A zIndex of 1 draws this group above the available
                // group where they overlap.
                CollapsibleColumn(
                    header = i18n.trc("Installed tools list header title", "Installed"),
                    onHeaderClick = {},
                    modifier = Modifier.zIndex(1f),
                    expandedOnStart = true,
                    headerContent = InstalledToolsGroupHeader(filter, installedToolsState, i18n, toolsListViewModel, statisticsManager),
                    children = InstalledToolsGroupItems(
                        listIsFiltered,
                        shownInstalledTools,
                        availableGroupVisible,
                        scope,
                        toolsListViewModel,
                        newUninstallingToolState,
                        informationalOnboardingFulfilledState,
                        firstInstalledEntryModelState,
                        onToolLaunching,
                        statisticsManager,
                        onToolLaunched
                    )
                )

            }

            // With an empty filtered list the group is omitted, so neither the header nor its
            // click handler exists.
            if (availableGroupVisible) {
                // With no filter-dependent override the fresh tools are marked as seen, otherwise the override is flipped
                val hideAvailableTools: () -> Unit = {
                    val filterDependent = filterDependentAvailableToolsVisibility.value
                    if (filterDependent == null) {
                        // Marking fresh tools as seen runs in a coroutine on the supplied scope
                        // and is not awaited by the click.
                        scope.launch {
                            markFreshToolsSeen(storageManager)
                        }
                    } else {
                        // The override keeps its nullability. Only true and false alternate, so a
                        // non-null override never returns to null here.
                        filterDependentAvailableToolsVisibility.value = !filterDependent
                    }
                }

                // One remembered flag is shared by the expand toggle, the collapse toggle and the
                // available content, so all three see the same toggling state.
                val togglingState = remember { mutableStateOf(false) }

                // Expansion is driven by the resolved visibility state and not by a local flag, so
                // the column opens or closes only after hideAvailableTools changes storage or the
                // override and that state updates.
                CollapsibleColumn(
                    header = AvailableToolsHeaderContent(
                        filteredAvailableTools,
                        anyUnseenFreshTools,
                        finalAvailableToolsVisibilityState,
                        i18n,
                        hideAvailableTools
                    ),
                    onHeaderClick = hideAvailableTools,
                    expanded = finalAvailableToolsVisibilityState.value,
                    expandToggleContent = remember(togglingState) { AvailableToolsExpandToggle(togglingState) },
                    collapseToggleContent = remember(togglingState) { AvailableToolsCollapseToggle(togglingState) },
                    children = AvailableToolsContent(
                        filteredAvailableTools,
                        togglingState,
                        toolsListViewModel,
                        onToolInstalling,
                    )
                )
            }
        }

    }
}
