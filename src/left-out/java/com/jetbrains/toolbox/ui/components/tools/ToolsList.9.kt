/*
 * Builds the scrollable tool list from the view model's state flows and the stored settings. It
 * shows installed tools, subscriptions and available tools, each as its own section. The filter
 * string narrows each section, and a section appears only when it has something to show. The
 * measured viewport size and the scroll state are published through composition locals to
 * everything inside the column. Collapse and expand choices update local state at once and are
 * saved through the storage manager on a coroutine. Two small loader composables show localized
 * loading text.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.traversal.TraversableColumn

/**
 * The default factory throws, so reading this local outside ToolsList's provider fails at
 * composition. Inside, it holds the size measured by onSizeChanged on the outer column.
 */
private val LocalViewportSize: ProvidableCompositionLocal<IntSize> =
    compositionLocalOf {
        error("Missing viewport size")
    }

/**
 * Like LocalViewportSize, it has no usable default. Only content nested in ToolsList's
 * CompositionLocalProvider can read it, and there it is the same ScrollState that drives the outer
 * column.
 */
private val LocalViewportScrollState: ProvidableCompositionLocal<ScrollState> =
    compositionLocalOf {
        error("Missing viewport scroll state")
    }

/**
 * Entry point for the list. The three callbacks are not called here; they are handed to the
 * installed and available sections. allowReordering is only forwarded to InstalledToolsSection.
 */
@Composable
fun ToolsList(toolsListViewModel: ToolsListViewModel, filter: String, scrollState: ScrollState, onToolLaunching: () -> Unit, onToolLaunched: () -> Unit, onToolInstalling: () -> Unit, allowReordering: Boolean = false) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val storageManager = LocalStorageManager.current
    val windowId = LocalWindowId.current
    // Used for the asynchronous settings writes below. Like toolLaunchCoroutineScope, it is tied
    // to this composition and is cancelled when ToolsList leaves it.
    val scope = rememberCoroutineScope()
    val toolLaunchCoroutineScope = rememberCoroutineScope()
    val settings by storageManager.settings.collectAsState()
    val availableTools by toolsListViewModel.availableTools.collectAsState()
    val installedTools = toolsListViewModel.installedTools.collectAsState().value
    val availableSubscriptions = toolsListViewModel.availableSubscriptions.collectAsState().value
    val currentlyOpening by toolsListViewModel.currentlyOpening.collectAsState()
    val availableToolsLoading = toolsListViewModel.availableToolsLoading.collectAsState().value
    val connectedToTbe = toolsListViewModel.connectedToTbe.collectAsState().value
    // Stays IntSize.Zero until the first layout pass, so nested readers of LocalViewportSize see
    // zero on the first composition.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Both ids start null and live here rather than in InstalledToolsSection. That section reads
    // them and changes them only through the change callbacks passed below.
    var uninstallToolChannelId by remember { mutableStateOf<ToolChannelId?>(null) }
    var continueUpdateChannelId by remember { mutableStateOf<ToolChannelId?>(null) }
    val listIsFiltered = filter.isNotEmpty()
    val shownInstalledTools = toolsListViewModel.filterTools(installedTools, filter)
    val filteredAvailableTools = toolsListViewModel.filterAvailableTools(availableTools, filter)
    val filteredAvailableSubscriptions = toolsListViewModel.filterTools(availableSubscriptions, filter)
    // Because remember is keyed on listIsFiltered, both flags reset to true whenever filtering
    // turns on or off. Example: collapse Available tools with an empty filter and the flag becomes
    // false; type "go" and it is recreated as true; clear the filter and it is recreated as true
    // again.
    var filterDependentAvailableToolsVisibility by remember(listIsFiltered) { mutableStateOf(true) }
    var filterDependentAvailableSubscriptionsVisibility by remember(listIsFiltered) { mutableStateOf(true) }
    // While a filter is active, the result is always true, so collapsed sections are forced open
    // and matches stay visible. The user's flag only matters when the filter is empty.
    val finalAvailableToolsVisibility by remember(listIsFiltered) { derivedStateOf { listIsFiltered || filterDependentAvailableToolsVisibility } }
    val finalAvailableSubscriptionsVisibility by remember(listIsFiltered) { derivedStateOf { listIsFiltered || filterDependentAvailableSubscriptionsVisibility } }

    ScrollableColumn(
        scrollState = scrollState,
        modifier = Modifier.fillMaxSize().onSizeChanged { size = it }
    ) {
        val remoteEnvironmentId = LocalRemoteEnvironmentId.current
        // Provide the viewport size and scroll state to the nested content via CompositionLocals
        CompositionLocalProvider(
            LocalViewportSize provides size,
            LocalViewportScrollState provides scrollState
        ) {
            TraversableColumn(
                9,
                installedTools,
                filteredAvailableSubscriptions,
                finalAvailableSubscriptionsVisibility,
                filteredAvailableTools,
                finalAvailableToolsVisibility,
                filter,
                verticalArrangement = Arrangement.spacedBy(1.unit)
            ) {
                val hasInstalledTools = shownInstalledTools.isNotEmpty()
                // When installation is prohibited, the available section is hidden whatever the
                // filter or loading state.
                val canBrowseAvailableTools = availableTools !is DisplayedAvailable.InstallationProhibited
                val hasAvailableSubscriptions = filteredAvailableSubscriptions.isNotEmpty()
                // With an empty filter, the section shows even if filteredAvailableTools is empty.
                // With a non-empty filter, it is hidden when nothing matches.
                val hasAvailableTools = canBrowseAvailableTools && (filter.isEmpty() || filteredAvailableTools.isNotEmpty())

                if (hasInstalledTools) {
                    SectionIsland {
                        // Receives both the full installedTools list and the filtered
                        // shownInstalledTools. The section is entered only when the filtered list
                        // is non-empty.
                        InstalledToolsSection(
                            i18n = i18n,
                            filter = filter,
                            installedTools = installedTools,
                            shownInstalledTools = shownInstalledTools,
                            statisticsManager = statisticsManager,
                            windowId = windowId,
                            toolsListViewModel = toolsListViewModel,
                            allowReordering = allowReordering,
                            listIsFiltered = listIsFiltered,
                            coroutineScope = scope,
                            onToolLaunching = onToolLaunching,
                            toolLaunchCoroutineScope = toolLaunchCoroutineScope,
                            onToolLaunched = onToolLaunched,
                            remoteEnvironmentId = remoteEnvironmentId,
                            onInstallAction = onToolInstalling,
                            currentlyOpening = currentlyOpening,
                            uninstallToolChannelId = uninstallToolChannelId,
                            onUninstallToolChannelIdChange = { uninstallToolChannelId = it },
                            continueUpdateChannelId = continueUpdateChannelId,
                            onContinueUpdateChannelIdChange = { continueUpdateChannelId = it },
                        )
                    }
                }

                if (hasAvailableSubscriptions) {
                    SectionIsland {
                        // onExpandedChange sets the local flag right away and then persists it on
                        // scope. While filtered, the change has no visible effect because
                        // finalAvailableSubscriptionsVisibility stays true.
                        SubscriptionsSection(
                            i18n = i18n,
                            availableSubscriptions = filteredAvailableSubscriptions,
                            expanded = finalAvailableSubscriptionsVisibility,
                            onExpandedChange = {
                                filterDependentAvailableSubscriptionsVisibility = it
                                scope.launch { storageManager.setAvailableSubscriptionsVisible(it) }
                            },
                            statisticsManager = statisticsManager,
                            windowId = windowId,
                        )
                    }
                }

                if (hasAvailableTools) {
                    // Only collapses: it sets the flag to false and persists false. While a filter
                    // is active, the section still stays open.
                    val availableToolGroupCollapseCallback: () -> Unit = {
                        filterDependentAvailableToolsVisibility = false
                        scope.launch { storageManager.setAvailableToolsVisible(false) }
                    }
                    // Remembered inside the conditional block, so the state is dropped whenever
                    // hasAvailableTools becomes false. It starts again as false when the section
                    // returns.
                    val remoteToolSectionVisibleState = remember { mutableStateOf(false) }
                    val internalSettings = settings.internal
                    SectionIsland {
                        AvailableToolsSection(
                            i18n = i18n,
                            toolsListViewModel = toolsListViewModel,
                            internalSettings = internalSettings,
                            onCollapseAvailableTools = availableToolGroupCollapseCallback,
                            filteredAvailableTools = filteredAvailableTools,
                            expanded = finalAvailableToolsVisibility,
                            isRemoteToolSectionVisibleStateHolder = remoteToolSectionVisibleState,
                            availableToolsLoading = availableToolsLoading,
                            connectedToTbe = connectedToTbe,
                            onInstallAction = onToolInstalling,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the localized "Loading available tools" text inside a Loader, wrapped in a Box.
 */
@Composable
internal fun ToolsLoadingMessage() {
    val i18n = LocalI18n.current
    Box {
        Loader {
            SecondaryText(i18n.tr("Loading available tools\u2026"))
        }
    }
}

/**
 * Same layout as ToolsLoadingMessage, but with the generic localized "Loading" text.
 */
@Composable
private fun LoadingMessage() {
    val i18n = LocalI18n.current
    Box {
        Loader {
            SecondaryText(i18n.tr("Loading\u2026"))
        }
    }
}
