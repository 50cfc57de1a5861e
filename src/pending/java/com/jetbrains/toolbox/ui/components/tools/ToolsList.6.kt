package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.ui.navigation.hideAvailableTools
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.dragAndDrop.ReorderableColumn
import org.jetbrains.crystal.hotkeys.BoxWithHotkey
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.traversal.traversalTarget

@Composable
private fun installedToolsContent(
    allowReordering: Boolean,
    listIsFiltered: Boolean,
    shownInstalledTools: List<*>,
    scope: CoroutineScope,
    toolsListViewModel: ToolsListViewModel,
    onToolLaunching: () -> Unit,
    toolLaunchCoroutineScope: CoroutineScope,
    statisticsManager: StatisticsManager,
    onToolLaunched: () -> Unit,
    remoteEnvironmentId: DevEnvironmentId?,
    windowId: String,
    onToolInstalling: () -> Unit,
    currentlyOpening: State<*>,
    uninstallToolChannelId: MutableState<*>,
    continueUpdateChannelId: MutableState<*>
) {
    // Reordering makes sense only for the full, unfiltered list with more than one tool
    val isReorderingEnabled = allowReordering && !listIsFiltered && shownInstalledTools.size > 1
    // remember keeps one reorder callback across recompositions and rebuilds it only when the
    // scope or view model changes.
    ReorderableColumn(
        onReorder = remember(scope, toolsListViewModel) {
            { fromIndex: Int, toIndex: Int ->
                reorderInstalledTools(scope, toolsListViewModel, fromIndex, toIndex)
            }
        },
        isReorderingEnabled = isReorderingEnabled
    ) {
        // The same flag goes to the items, so they and the column agree on whether dragging is on.
        installedToolItems(
            shownInstalledTools,
            toolsListViewModel,
            isReorderingEnabled,
            onToolLaunching,
            toolLaunchCoroutineScope,
            statisticsManager,
            onToolLaunched,
            remoteEnvironmentId,
            windowId,
            onToolInstalling,
            currentlyOpening,
            uninstallToolChannelId,
            continueUpdateChannelId
        )
    }
}

@Composable
private fun installedToolsBlock(
    i18n: I18n,
    filter: String,
    installedTools: List<*>,
    statisticsManager: StatisticsManager,
    windowId: String,
    toolsListViewModel: ToolsListViewModel,
    allowReordering: Boolean,
    listIsFiltered: Boolean,
    shownInstalledTools: List<*>,
    scope: CoroutineScope,
    onToolLaunching: () -> Unit,
    toolLaunchCoroutineScope: CoroutineScope,
    onToolLaunched: () -> Unit,
    remoteEnvironmentId: DevEnvironmentId?,
    onToolInstalling: () -> Unit,
    currentlyOpening: State<*>,
    uninstallToolChannelId: MutableState<*>,
    continueUpdateChannelId: MutableState<*>
) {
    // zIndex 1 draws this section above sibling sections left at the default 0.
    CollapsibleColumn(
        contentDescription = i18n.tr("Installed tools list"),
        modifier = Modifier.zIndex(1.0f),
        title = { installedToolsTitle(i18n) },
        collapsible = false,
        // The installed tools list cannot be collapsed
        onToggle = remember { {} },
        headerActions = {
            installedToolsHeader(filter, installedTools, statisticsManager, windowId, toolsListViewModel)
        }
    ) {
        installedToolsContent(
            allowReordering,
            listIsFiltered,
            shownInstalledTools,
            scope,
            toolsListViewModel,
            onToolLaunching,
            toolLaunchCoroutineScope,
            statisticsManager,
            onToolLaunched,
            remoteEnvironmentId,
            windowId,
            onToolInstalling,
            currentlyOpening,
            uninstallToolChannelId,
            continueUpdateChannelId
        )
    }
}

@Composable
private fun availableSubscriptionsTitle(i18n: I18n) {
    Text(i18n.trc("Header of a collapsible section with available subscriptions", "Available subscriptions"))
}

private fun toggleSubscriptionsVisibility(
    scope: CoroutineScope,
    filterDependentVisibilityState: MutableState<Boolean?>,
    storageManager: StorageManager,
    statisticsManager: StatisticsManager,
    windowId: String
) {
    // Without a filter-dependent override the persisted visibility is switched
    if (filterDependentSubscriptionsVisibility(filterDependentVisibilityState) == null) {
        // With no filter-dependent value, the persisted subscription visibility is switched in a
        // coroutine, so the section updates only after storage reports the change.
        scope.launch {
            storageManager.updateSubscriptionVisibility(statisticsManager, windowId)
        }
    } else {
        // Reached only when the filter-dependent value is non-null, which the !! relies on; the
        // flip stays in that in-memory state and storage is not touched.
        setFilterDependentSubscriptionsVisibility(
            filterDependentVisibilityState,
            !filterDependentSubscriptionsVisibility(filterDependentVisibilityState)!!
        )
    }
}

@Composable
private fun availableSubscriptionItems(filteredAvailableSubscriptions: List<SubscriptionViewState>) {
    filteredAvailableSubscriptions.forEach { subscription ->
        key(subscription.name) {
            AvailableSubscription(subscription, Modifier.traversalTarget())
        }
    }
}

@Composable
private fun availableSubscriptionsBlock(
    i18n: I18n,
    filterDependentVisibilityState: MutableState<Boolean?>,
    scope: CoroutineScope,
    storageManager: StorageManager,
    statisticsManager: StatisticsManager,
    windowId: String,
    finalVisibilityState: State<Boolean>,
    filteredAvailableSubscriptions: List<SubscriptionViewState>
) {
    // Expansion follows the final visibility, while a toggle changes either the filter-dependent
    // value or storage, so what is shown and what is toggled can differ while a filter applies.
    CollapsibleColumn(
        title = { availableSubscriptionsTitle(i18n) },
        contentDescription = i18n.tr("Available subscriptions list"),
        expanded = finalSubscriptionsVisibility(finalVisibilityState),
        onToggle = remember(filterDependentVisibilityState, scope, storageManager, statisticsManager, windowId) {
            {
                toggleSubscriptionsVisibility(
                    scope,
                    filterDependentVisibilityState,
                    storageManager,
                    statisticsManager,
                    windowId
                )
            }
        }
    ) {
        availableSubscriptionItems(filteredAvailableSubscriptions)
    }
}

private fun toggleAvailableToolsVisibility(
    scope: CoroutineScope,
    filterDependentVisibilityState: MutableState<Boolean?>,
    storageManager: StorageManager
) {
    // Without a filter-dependent override the persisted visibility is switched
    if (filterDependentToolsVisibility(filterDependentVisibilityState) == null) {
        // With no filter-dependent value, the persisted setting is switched asynchronously instead
        // of the in-memory value.
        scope.launch {
            storageManager.updateAvailableToolsVisibility()
        }
    } else {
        // Reached only when the filter-dependent value is non-null, which the !! relies on.
        setFilterDependentToolsVisibility(
            filterDependentVisibilityState,
            !filterDependentToolsVisibility(filterDependentVisibilityState)!!
        )
    }
}

@Composable
private fun availableToolsTitle(
    toolsListViewModel: ToolsListViewModel,
    internalSettings: InternalSettings,
    i18n: I18n
) {
    // Points out a non-default tool feed source next to the header
    val warning = if (toolsListViewModel.isRemote) {
        ""
    } else {
        // For file and URL feeds, a null or blank setting gives a "missing" note instead of an
        // empty suffix; for example, a toolFeedFilePath of " " gives " (file feed: path is
        // missing)".
        when (internalSettings.toolFeedSource) {
            ToolFeedSource.STAGING -> " (from https://feed-preview.example)"
            ToolFeedSource.FILE -> internalSettings.toolFeedFilePath
                ?.takeIf { it.isNotBlank() }
                ?.let { " (from $it)" }
                ?: " (file feed: path is missing)"
            ToolFeedSource.URL -> internalSettings.toolFeedUrl
                ?.takeIf { it.isNotBlank() }
                ?.let { " (from $it)" }
                ?: " (url feed: url is missing)"
            else -> ""
        }
    }
    // The feed note is appended after translation, so it is never translated; it is empty for
    // remote lists and for sources not listed above.
    Text(i18n.tr("Available tools") + warning)
}

@Composable
private fun availableToolsHeader(
    i18n: I18n,
    onHideAvailableTools: () -> Unit,
    finalVisibilityState: State<Boolean>,
    toolsListViewModel: ToolsListViewModel,
    internalSettings: InternalSettings
) {
    BoxWithHotkey(
        key = hideAvailableTools,
        contentDescription = if (finalToolsVisibility(finalVisibilityState)) i18n.tr("Hide available tools")
                             else i18n.tr("Show available tools"),
        action = onHideAvailableTools
    ) {
        availableToolsTitle(toolsListViewModel, internalSettings, i18n)
    }
}
