package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.components.ContinueUpdateDialog
import com.jetbrains.toolbox.ui.components.UninstallToolDialog
import com.jetbrains.toolbox.viewmodel.rankedByMatch
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * Shows installed tools, available subscriptions and available tools, each narrowed by filter. An
 * empty filter matches through each item's own matches logic.
 */
@Composable
fun ToolsList(toolsListViewModel: ToolsListViewModel, filter: String = "", scrollState: ScrollState = rememberScrollState(), onToolLaunching: () -> Unit = {}, onToolLaunched: () -> Unit = {}, onToolInstalling: () -> Unit = {}, allowReordering: Boolean = true) {
    val statisticsManager: StatisticsManager = LocalStatisticsManager.current
    val storageManager: StorageManager = LocalStorageManager.current
    val density = LocalDensity.current.density
    val localI18n: I18n = LocalI18n.current
    val windowId = LocalWindowId.current.name
    val settingsManager: SettingsManager = LocalSettingsManager.current
    val settings = settingsManager.settings.collectAsState()

    val installedToolsState = toolsListViewModel.installed.collectAsState()
    val installedTools = installedToolsState.value.tools

    val displayedAvailableSubscriptionsState = toolsListViewModel.availableSubscriptions.collectAsState()
    val displayedAvailableToolsState = toolsListViewModel.available.collectAsState()
    val currentlyOpeningState = toolsListViewModel.currentlyOpening.collectAsState()

    val installedToolsStillLoading = installedToolsState.value is DisplayedInstalledTools.StillLoading
    val availableToolsStillLoading = displayedAvailableToolsState.value is DisplayedAvailable.StillLoading

    val contentSize = remember { mutableStateOf(IntSize.Zero) }

    val coroutineScope = rememberCoroutineScope()
    val appCoroutineScope = LocalAppCoroutineScope.current
    val isFiltered = filter.isNotEmpty()

    val filteredInstalledTools = installedTools
        .filter { it.matches(filter) }

    // Subscriptions contribute nothing until they have loaded, so they cannot prevent the
    // empty-list message on their own.
    val filteredAvailableSubscriptions = when (displayedAvailableSubscriptionsState.value) {
        is DisplayedAvailableSubscriptions.Loading -> emptyList()
        is DisplayedAvailableSubscriptions.Subscriptions -> {
            val subscriptionsList = (displayedAvailableSubscriptionsState.value as DisplayedAvailableSubscriptions.Subscriptions).subscriptions
            subscriptionsList.filter {
                it.matches(filter, localI18n)
            }
        }
    }

    // A cast miss, as while tools are still loading, yields an empty list rather than failing.
    // Matches are ordered by rankedByMatch against the filter.
    val filteredAvailableTools = (displayedAvailableToolsState.value as? DisplayedAvailable.Tools)?.tools.orEmpty().rankedByMatch(filter)
    // Treated as not connected until the tools list has loaded.
    val connectedToTbe = (displayedAvailableToolsState.value as? DisplayedAvailable.Tools)?.connectedToTbe ?: false
    // Returns before anything below is remembered. While the three filtered lists are all empty,
    // the visibility overrides and dialog ids leave composition and start fresh once results come
    // back.
    if (filteredInstalledTools.isEmpty() && filteredAvailableSubscriptions.isEmpty() && filteredAvailableTools.isEmpty()) {
        // Only the installed and available-tools loads are checked. A subscriptions list that is
        // still loading does not keep the loading message up.
        if (!installedToolsStillLoading && !availableToolsStillLoading)
            NoToolsMessage()
        else
            LoadingMessage()
        return
    }

    val storageState = storageManager.storage.collectAsState()
    // Null while the filter is empty, which means the stored preference decides. With a filter,
    // the section is open exactly when something matches. For example, filter "go" with 2 matches
    // gives true, and clearing the filter gives null and falls back to displayAvailableTools. The
    // state is rebuilt whenever the filter or the match count changes, which discards any toggle
    // made in between.
    val overrideAvailableToolsVisibility: MutableState<Boolean?> = remember(filter, filteredAvailableTools.size) {
        mutableStateOf(if (filter.isEmpty()) null else filteredAvailableTools.isNotEmpty())
    }

    val filterDependentAvailableToolsVisibility = overrideAvailableToolsVisibility.value
    // Recomputed on every recomposition and handed out as a State. Readers in ToolItem therefore
    // always see the current override or stored value.
    val finalAvailableToolsVisibility = rememberUpdatedState(
        filterDependentAvailableToolsVisibility
            ?: storageState.value.displayAvailableTools
    )

    val overrideAvailableSubscriptionsVisibility = remember(filter, filteredAvailableSubscriptions.size) {
        mutableStateOf(if (filter.isEmpty()) null else filteredAvailableSubscriptions.isNotEmpty())
    }

    val filterDependentAvailableSubscriptionsVisibility = overrideAvailableSubscriptionsVisibility.value
    val finalAvailableSubscriptionsVisibility = rememberUpdatedState(
        filterDependentAvailableSubscriptionsVisibility
            ?: storageState.value.displayAvailableSubscriptions
    )

    // While non-null, the uninstall dialog is shown for that channel. Both the dismiss and confirm
    // callbacks reset it to null. The view model is rebuilt only when the channel id changes, and
    // the scope from rememberCoroutineScope is cancelled once the dialog leaves composition.
    val uninstallingChannelId = remember { mutableStateOf<ChannelId?>(null) }
    uninstallingChannelId.value?.let { channelId ->
        val uninstallCoroutineScope = rememberCoroutineScope()
        val viewModel = remember(channelId) {
            toolsListViewModel.uninstall(channelId, uninstallCoroutineScope)
        }
        UninstallToolDialog(viewModel, {
            uninstallingChannelId.value = null
        }) {
            uninstallingChannelId.value = null
        }
    }

    // Same protocol as the uninstall dialog: non-null shows the dialog, and either callback clears
    // it.
    val continueUpdatesChannelId = remember { mutableStateOf<ChannelId?>(null) }
    continueUpdatesChannelId.value?.let { channelId ->
        val stopProcessesCoroutineScope = rememberCoroutineScope()
        val viewModel = remember(channelId) {
            toolsListViewModel.stopProcessesToUpdate(channelId, stopProcessesCoroutineScope)
        }
        ContinueUpdateDialog(viewModel, {
            continueUpdatesChannelId.value = null
        }) {
            continueUpdatesChannelId.value = null
        }
    }

    // Layout reports pixels, and dividing by density gives dp, truncated toward zero. For example,
    // 1200 px at density 2.0 is stored as 600 dp.
    val localModifier = Modifier.fillMaxSize()
        .onGloballyPositioned {
            // Track the list size in dp
            contentSize.value = IntSize((it.size.width / density).toInt(), (it.size.height / density).toInt())
        }

    ScrollableColumn(modifier = localModifier, PaddingValues(), scrollState = scrollState) {
        toolsListContent(scrollState, contentSize, installedTools, filteredAvailableSubscriptions, filteredAvailableTools, searchFilter = filter, finalAvailableToolsVisibility, filteredInstalledTools, overrideAvailableToolsVisibility, coroutineScope, storageManager, displayedAvailableToolsState, localI18n, statisticsManager, windowId, toolsListViewModel, allowReordering, isFiltered, onToolLaunching, appCoroutineScope, onToolLaunched, onToolInstalling, currentlyOpeningState, uninstallingChannelId, continueUpdatesChannelId, overrideAvailableSubscriptionsVisibility, finalAvailableSubscriptionsVisibility, settings, availableToolsStillLoading, connectedToTbe)
    }
}

@Composable
private fun toolsListContent(scrollState: ScrollState, contentSize: MutableState<IntSize>, installedTools: List<InstalledToolViewState>, filteredAvailableSubscriptions: List<SubscriptionViewState>, filteredAvailableTools: List<ToolModel>, searchFilter: String, finalAvailableToolsVisibility: State<Boolean>, filteredInstalledTools: List<InstalledToolViewState>, filterDependentAvailableToolsVisibility: MutableState<Boolean?>, coroutineScope: CoroutineScope, storageManager: StorageManager, displayedAvailableToolsState: State<DisplayedAvailable>, i18n: I18n, statisticsManager: StatisticsManager, windowId: String, toolsListViewModel: ToolsListViewModel, allowReordering: Boolean, isFiltered: Boolean, onToolLaunching: () -> Unit, appCoroutineScope: CoroutineScope, onToolLaunched: () -> Unit, onToolInstalling: () -> Unit, currentlyOpeningState: State<DisplayedItemChannelId?>, uninstallingChannelId: MutableState<ChannelId?>, continueUpdatesChannelId: MutableState<ChannelId?>, filterDependentAvailableSubscriptionsVisibility: MutableState<Boolean?>, finalAvailableSubscriptionsVisibility: State<Boolean>, settings: State<Settings?>, availableToolsStillLoading: Boolean, connectedToTbe: Boolean) {
    // Holds the order in which installed tools are shown. The effect replaces it only when the set
    // of tools differs, so a new list with the same tools in a different order keeps the order
    // already on screen. The comparison uses the equality of InstalledToolViewState, so any change
    // in a tool's state also counts as a different set.
    var currentOrder by remember { mutableStateOf(filteredInstalledTools) }

    LaunchedEffect(filteredInstalledTools) {
        if (filteredInstalledTools.toSet() != currentOrder.toSet()) {
            currentOrder = filteredInstalledTools
        }
    }

    @Composable
    fun ColumnScope.toolItemsList(filteredTools: List<InstalledToolViewState>, isActiveToolsList: Boolean) {
        // Tools with forced-enabled settings come first. Because the sort is stable, they keep
        // their relative order inside each group. With descending order, true sorts before false
        // and false before null, so when settings are null every key is null and the order stays
        // as given.
        filteredTools.sortedByDescending { settings.value?.isToolForceEnabled(it.channelId) }.forEachIndexed { index, tool ->
            ToolItem(
                    tool = tool,
                    index = index,
                    searchFilter = searchFilter,
                    isVisible = finalAvailableToolsVisibility,
                    visibleToolsList = filteredInstalledTools,
                    allToolsList = installedTools,
                    coroutineScope = coroutineScope,
                    storageManager = storageManager,
                    displayedAvailableToolsState = displayedAvailableToolsState,
                    i18n = i18n,
                    statisticsManager = statisticsManager,
                    windowId = windowId,
                    toolsListViewModel = toolsListViewModel,
                    allowReordering = allowReordering,
                    isFiltered = isFiltered,
                    animateAppearance = isActiveToolsList,
                    onToolLaunching = onToolLaunching,
                    onToolLaunched = onToolLaunched,
                    appCoroutineScope = appCoroutineScope,
                    onToolInstalling = onToolInstalling,
                    currentlyOpeningState = currentlyOpeningState,
                    uninstallingChannelId = uninstallingChannelId,
                    continueUpdatesChannelId = continueUpdatesChannelId,
                    isAutoUpdateEnabled = if (isActiveToolsList) toolsListViewModel.autoUpdateEnabled.collectAsState(null) else MutableStateFlow(false as Boolean?).collectAsState()
            )
            // Draws a divider between items but never after the last one.
            when (index) {
                filteredTools.size - 1 -> Unit
                else -> HorizontalDivider()
            }
        }
    }

    Box(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {

            if (filteredInstalledTools.isNotEmpty()) {
                if (finalAvailableToolsVisibility.value) toolItemsList(currentOrder, true)
            }

            // Separates the installed tools from the available sections only when both sides have
            // something to show.
            if (filteredInstalledTools.isNotEmpty() && (filteredAvailableSubscriptions.isNotEmpty() || filteredAvailableTools.isNotEmpty())) {
                HorizontalDivider()
            }

            if (filteredAvailableSubscriptions.isNotEmpty()) {
                // Composed only while the override holds a value. The caller sets a value only for
                // a non-empty filter.
                filterDependentAvailableSubscriptionsVisibility.value?.let { visible ->
                    ToolListSection(
                        title = i18n.pgettext("/available-tools/header", "Available") + " (${filteredAvailableSubscriptions.size})",
                        visible = visible,
                        onVisibilityChanged = { newVisibility ->
                            filterDependentAvailableSubscriptionsVisibility.value = newVisibility
                            coroutineScope.executeStorageAction { it.copy(displayAvailableSubscriptions = newVisibility) }
                        },
                    ) {
                        filteredAvailableSubscriptions.forEachIndexed { index, subscription ->
                            AvailableToolSubscription(tool = subscription, onSubscribe = {
                                toolsListViewModel.subscribe(subscription.subscriptionId)
                            }, onUnsubscribe = { toolsListViewModel.unsubscribe(subscription.subscriptionId) }, onVendorClick = {})
                            when (index) {
                                filteredAvailableSubscriptions.size - 1 -> Unit
                                else -> HorizontalDivider()
                            }
                        }
                    }
                }
            }

            if (finalAvailableSubscriptionsVisibility.value && filteredInstalledTools.isNotEmpty() && (filteredAvailableTools.isNotEmpty()) && availableToolsStillLoading) {
                HorizontalDivider()
            }

            // Needs both the subscriptions visibility to be true and a non-null tools override
            // before the section appears.
            if (finalAvailableSubscriptionsVisibility.value && filteredAvailableTools.isNotEmpty()) {
                filterDependentAvailableToolsVisibility.value?.let { visible ->
                    ToolListSection(
                        title = i18n.pgettext("/available-tools/header", "Available") + " (${filteredAvailableTools.size})" + if (connectedToTbe) " — " + "Toolbox App via " + "Toolbox entitlement" else "",
                        visible = visible,
                        onVisibilityChanged = { newVisibility ->
                            filterDependentAvailableToolsVisibility.value = newVisibility
                            coroutineScope.executeStorageAction { it.copy(displayAvailableTools = newVisibility) }
                        },
                    ) {
                        // Displayed alphabetically, whatever ranking rankedByMatch produced.
                        filteredAvailableTools.sortedBy { it.name }.forEachIndexed { index, tool ->
                            ToolItem(tool = tool,
                                     index = index,
                                     searchFilter = searchFilter,
                                     isVisible = filterDependentAvailableToolsVisibility,
                                     visibleToolsList = filteredAvailableTools,
                                     allToolsList = filteredAvailableTools,
                                     coroutineScope = coroutineScope,
                                     storageManager = storageManager,
                                     displayedAvailableToolsState = displayedAvailableToolsState,
                                     i18n = i18n,
                                     statisticsManager = statisticsManager,
                                     windowId = windowId,
                                     toolsListViewModel = toolsListViewModel,
                                     allowReordering = false,
                                     animateAppearance = false,
                                     isFiltered = false,
                                     onToolLaunching = onToolLaunching,
                                     onToolLaunched = onToolLaunched,
                                     appCoroutineScope = appCoroutineScope,
                                     onToolInstalling = onToolInstalling,
                                     currentlyOpeningState = currentlyOpeningState,
                                     uninstallingChannelId = uninstallingChannelId,
                                     continueUpdatesChannelId = continueUpdatesChannelId,
                                     isAutoUpdateEnabled = MutableStateFlow(false).collectAsState()
                            )
                            when (index) {
                                filteredAvailableTools.size - 1 -> Unit
                                else -> HorizontalDivider()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reuses the shared resettable-state timeout, so the opening state clears on the same schedule as
 * other resettable states.
 */
private val openingStateDuration = RESETTABLE_STATE_TIMEOUT

/**
 * Reading this without a provider throws instead of falling back to a default size.
 */
private val LocalViewportSize = compositionLocalOf<IntSize> { error("Missing viewport size") }

/**
 * Reading this without a provider throws instead of creating a detached scroll state.
 */
private val LocalViewportScrollState = compositionLocalOf<ScrollState> { error("Missing viewport scroll state") }
