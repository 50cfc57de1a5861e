/*
 * Renders a searchable list of installed tools, available subscriptions and available tools, each
 * filtered by the same search string. ToolsList collects the view model's flows and the settings
 * flow, filters each group, and shows a no-tools or loading message when all three come out empty.
 * Otherwise it holds the dialog state for uninstall and continue-update and passes everything down
 * through toolsListContent into the three section blocks. Visibility of the two collapsible
 * sections comes from a nullable override, which is reset whenever the filter or the match count
 * changes, and falls back to the persisted storage flag when it is null. Row actions (launch,
 * install, reorder, uninstall, continue-update) reach the view model through coroutines or through
 * the shared MutableState holders.
 */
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
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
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
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.defaultItemContentPadding
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.Loader
import com.jetbrains.toolbox.ui.components.rememberUpdateAllFadeContent
import org.jetbrains.crystal.SecondaryText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.i18n.localize
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.defaultTabHeight
import androidx.compose.runtime.ProvidableCompositionLocal
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.coroutines.delay
import kotlin.time.Duration
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.key
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.ui.components.ChildTool
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import kotlinx.coroutines.launch
import org.jetbrains.crystal.dragAndDrop.reorderableTarget
import org.jetbrains.crystal.traversal.TraversableColumn
import org.jetbrains.crystal.traversal.traversalTarget
import androidx.compose.material.Text
import androidx.compose.ui.zIndex
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.ui.navigation.hideAvailableTools
import org.jetbrains.crystal.dragAndDrop.ReorderableColumn
import org.jetbrains.crystal.hotkeys.BoxWithHotkey
import org.jetbrains.crystal.layout.CollapsibleColumn
import androidx.compose.animation.AnimatedVisibilityScope
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor
import com.jetbrains.toolbox.settings.Freshness

/**
 * Top-level list composable. It reads its managers from composition locals rather than parameters,
 * so it must run under providers for all of them. The callbacks fire around launch and install
 * actions, and allowReordering is only an upper bound: filtering or having fewer than two tools
 * still turns reordering off.
 */
@Composable
fun ToolsList(toolsListViewModel: ToolsListViewModel, filter: String = "", scrollState: ScrollState = rememberScrollState(), onToolLaunching: () -> Unit = {}, onToolLaunched: () -> Unit = {}, onToolInstalling: () -> Unit = {}, allowReordering: Boolean = true) {
    val statisticsManager: StatisticsManager = LocalStatisticsManager.current
    val storageManager: StorageManager = LocalStorageManager.current
    val density = LocalDensity.current.density
    val localI18n: I18n = LocalI18n.current
    val windowId = LocalWindowId.current.name
    val settingsManager: SettingsManager = LocalSettingsManager.current
    // Collected as State so that a change to the internal feed-source settings recomposes the
    // available-tools header.
    val settings = settingsManager.settings.collectAsState()

    val installedToolsState = toolsListViewModel.installed.collectAsState()
    // This is the unfiltered list; it is still passed down so the update-all banner considers
    // every installed tool, not just the matching ones.
    val installedTools = installedToolsState.value.tools

    val displayedAvailableSubscriptionsState = toolsListViewModel.availableSubscriptions.collectAsState()
    val displayedAvailableToolsState = toolsListViewModel.available.collectAsState()
    val currentlyOpeningState = toolsListViewModel.currentlyOpening.collectAsState()

    // The two loading flags only decide which message replaces the list when nothing at all
    // matched.
    val installedToolsStillLoading = installedToolsState.value is DisplayedInstalledTools.StillLoading
    val availableToolsStillLoading = displayedAvailableToolsState.value is DisplayedAvailable.StillLoading

    // Holds the measured list size in dp; the onGloballyPositioned modifier below rewrites it on
    // every layout pass.
    val contentSize = remember { mutableStateOf(IntSize.Zero) }

    val coroutineScope = rememberCoroutineScope()
    val appCoroutineScope = LocalAppCoroutineScope.current
    // A filtered list disables drag reordering, because indices in a filtered list would not map
    // to positions in the full list.
    val isFiltered = filter.isNotEmpty()

    val filteredInstalledTools = installedTools
        .filter { it.matches(filter) }

    // While subscriptions are still loading the list is empty, so the subscriptions section is not
    // shown at all rather than shown empty.
    val filteredAvailableSubscriptions = when (displayedAvailableSubscriptionsState.value) {
        is DisplayedAvailableSubscriptions.Loading -> emptyList()
        is DisplayedAvailableSubscriptions.Subscriptions -> {
            // The value comes from a State getter, so the compiler cannot smart-cast it, and the
            // branch casts explicitly.
            val subscriptionsList = (displayedAvailableSubscriptionsState.value as DisplayedAvailableSubscriptions.Subscriptions).subscriptions
            subscriptionsList.filter {
                it.matches(filter, localI18n)
            }
        }
    }

    // Only the Tools state yields entries; StillLoading and InstallationProhibited both give an
    // empty list, which is then ranked by how well each tool matches the filter.
    val filteredAvailableTools = (displayedAvailableToolsState.value as? DisplayedAvailable.Tools)?.tools.orEmpty().rankedByMatch(filter)
    // Defaults to false whenever the catalog is not in the Tools state, which selects the generic
    // "no other tools" wording.
    val connectedToTbe = (displayedAvailableToolsState.value as? DisplayedAvailable.Tools)?.connectedToTbe ?: false
    // Early return when no group has a match. For example, a filter of "zz" that matches nothing
    // after loading shows NoToolsMessage. Because everything remembered below is skipped during
    // this return, the open dialog ids and the visibility overrides are forgotten and start fresh
    // when results come back.
    if (filteredInstalledTools.isEmpty() && filteredAvailableSubscriptions.isEmpty() && filteredAvailableTools.isEmpty()) {
        if (!installedToolsStillLoading && !availableToolsStillLoading)
            NoToolsMessage()
        else
            LoadingMessage()
        return
    }

    val storageState = storageManager.storage.collectAsState()
    // Keyed on the filter and the match count. An empty filter gives null, meaning follow the
    // stored setting. A non-empty filter gives true exactly when something matched: typing "go"
    // with 2 matches expands the section, a header click flips it to false, and typing another
    // letter recomputes it.
    val overrideAvailableToolsVisibility: MutableState<Boolean?> = remember(filter, filteredAvailableTools.size) {
        mutableStateOf(if (filter.isEmpty()) null else filteredAvailableTools.isNotEmpty())
    }

    val filterDependentAvailableToolsVisibility = overrideAvailableToolsVisibility.value
    // rememberUpdatedState returns one stable State object whose value is refreshed on each
    // recomposition, so children can read the current override-or-stored visibility through it.
    val finalAvailableToolsVisibility = rememberUpdatedState(
        filterDependentAvailableToolsVisibility
            ?: storageState.value.displayAvailableTools
    )

    // Same override rule as for available tools, but driven by the subscription match count.
    val overrideAvailableSubscriptionsVisibility = remember(filter, filteredAvailableSubscriptions.size) {
        mutableStateOf(if (filter.isEmpty()) null else filteredAvailableSubscriptions.isNotEmpty())
    }

    val filterDependentAvailableSubscriptionsVisibility = overrideAvailableSubscriptionsVisibility.value
    val finalAvailableSubscriptionsVisibility = rememberUpdatedState(
        filterDependentAvailableSubscriptionsVisibility
            ?: storageState.value.displayAvailableSubscriptions
    )

    // A non-null channel id makes the uninstall dialog appear; both the dismiss and the confirm
    // callbacks clear it, which removes the dialog.
    val uninstallingChannelId = remember { mutableStateOf<ChannelId?>(null) }
    uninstallingChannelId.value?.let { channelId ->
        val uninstallCoroutineScope = rememberCoroutineScope()
        // Keyed on the channel id, so the uninstall view model is created once per dialog and not
        // on every recomposition.
        val viewModel = remember(channelId) {
            toolsListViewModel.uninstall(channelId, uninstallCoroutineScope)
        }
        UninstallToolDialog(viewModel, {
            uninstallingChannelId.value = null
        }) {
            uninstallingChannelId.value = null
        }
    }

    // Same pattern as the uninstall dialog, for stopping running processes so an update can
    // continue.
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

    // Converts the measured pixel size to dp by dividing by density; for example, 800x600 px at
    // density 2.0 is stored as 400x300.
    val localModifier = Modifier.fillMaxSize()
        .onGloballyPositioned {
            // Track the list size in dp
            contentSize.value = IntSize((it.size.width / density).toInt(), (it.size.height / density).toInt())
        }

    ScrollableColumn(modifier = localModifier, PaddingValues(), scrollState = scrollState) {
        // The arguments are positional and must line up with toolsListContent's long parameter
        // list. For instance, overrideAvailableToolsVisibility lands in the parameter named
        // filterDependentAvailableToolsVisibility, which is what the header toggle later flips.
        toolsListContent(scrollState, contentSize, installedTools, filteredAvailableSubscriptions, filteredAvailableTools, searchFilter = filter, finalAvailableToolsVisibility, filteredInstalledTools, overrideAvailableToolsVisibility, coroutineScope, storageManager, displayedAvailableToolsState, localI18n, statisticsManager, windowId, toolsListViewModel, allowReordering, isFiltered, onToolLaunching, appCoroutineScope, onToolLaunched, onToolInstalling, currentlyOpeningState, uninstallingChannelId, continueUpdatesChannelId, overrideAvailableSubscriptionsVisibility, finalAvailableSubscriptionsVisibility, settings, availableToolsStillLoading, connectedToTbe)
    }
}

/**
 * Lays out the sections in a fixed order: installed tools, an optional divider, subscriptions,
 * then available tools. The installed section is drawn in a locally kept order rather than the
 * incoming one.
 */
@Composable
private fun toolsListContent(scrollState: ScrollState, contentSize: MutableState<IntSize>, installedTools: List<InstalledToolViewState>, filteredAvailableSubscriptions: List<SubscriptionViewState>, filteredAvailableTools: List<AvailableToolViewState>, searchFilter: String, finalAvailableToolsVisibility: State<Boolean>, filteredInstalledTools: List<InstalledToolViewState>, filterDependentAvailableToolsVisibility: MutableState<Boolean?>, coroutineScope: CoroutineScope, storageManager: StorageManager, displayedAvailableToolsState: State<DisplayedAvailable>, i18n: I18n, statisticsManager: StatisticsManager, windowId: String, toolsListViewModel: ToolsListViewModel, allowReordering: Boolean, isFiltered: Boolean, onToolLaunching: () -> Unit, appCoroutineScope: CoroutineScope, onToolLaunched: () -> Unit, onToolInstalling: () -> Unit, currentlyOpeningState: State<Set<ChannelId>>, uninstallingChannelId: MutableState<ChannelId?>, continueUpdatesChannelId: MutableState<ChannelId?>, filterDependentAvailableSubscriptionsVisibility: MutableState<Boolean?>, finalAvailableSubscriptionsVisibility: State<Boolean>, settings: State<SelfSettings>, availableToolsStillLoading: Boolean, connectedToTbe: Boolean) {
    // Local display order, remembered without a key, so it survives recompositions and is only
    // replaced by the effect below.
    var currentOrder by remember { mutableStateOf(filteredInstalledTools) }

    // Replaces the order only when the set of elements differs, as judged by their equals. If the
    // same tools arrive in a new order, the current order is kept; if a tool is added, removed or
    // has a changed state, the incoming list is taken as is.
    LaunchedEffect(filteredInstalledTools) {
        if (filteredInstalledTools.toSet() != currentOrder.toSet()) {
            currentOrder = filteredInstalledTools
        }
    }

    // Passed down so launch statistics can tag clicks made inside a remote environment.
    val remoteEnvironmentId = LocalRemoteEnvironmentId.current
    // True while the available-tools section is animating open or closed; the animation callbacks
    // set it, and AvailableToolsList reads it.
    val togglingState = remember { mutableStateOf(false) }

    Box(Modifier.fillMaxWidth()) {
        // The list's items are traversal targets: the column gives them their keyboard traversal context.
        TraversableColumn(9, installedTools, filteredAvailableTools, finalAvailableToolsVisibility.value, finalAvailableSubscriptionsVisibility.value, searchFilter, modifier = Modifier.fillMaxWidth()) {

            // Checks the filtered list, so when a search excludes every installed tool the whole
            // installed block disappears.
            if (filteredInstalledTools.isNotEmpty()) {
                installedToolsBlock(i18n, searchFilter, installedTools, statisticsManager, windowId, toolsListViewModel, allowReordering, isFiltered, currentOrder, coroutineScope, onToolLaunching, appCoroutineScope, onToolLaunched, remoteEnvironmentId, onToolInstalling, currentlyOpeningState, uninstallingChannelId, continueUpdatesChannelId)
            }

            // The divider is drawn only when installed tools are followed by at least one further
            // section.
            if (filteredInstalledTools.isNotEmpty() && (filteredAvailableSubscriptions.isNotEmpty() || filteredAvailableTools.isNotEmpty())) {
                HorizontalDivider()
            }

            // Passes the override state, not the final visibility, because the header click has to
            // know whether an override is active.
            if (filteredAvailableSubscriptions.isNotEmpty()) {
                availableSubscriptionsBlock(i18n, filterDependentAvailableSubscriptionsVisibility, coroutineScope, storageManager, statisticsManager, windowId, finalAvailableSubscriptionsVisibility, filteredAvailableSubscriptions)
            }

            // With an empty filter the section stays reachable even when nothing matches, so the
            // catalog or its loading state shows; InstallationProhibited hides it.
            if (displayedAvailableToolsState.value !is DisplayedAvailable.InstallationProhibited && (searchFilter.isEmpty() || filteredAvailableTools.isNotEmpty())) {
                // settings.value.internal is read here, so a change of the feed source in settings
                // recomposes the header suffix and the frame around the section.
                collapsibleToolsSection(
                    i18n, toolsListViewModel, settings.value.internal,
                    { toggleAvailableToolsVisibility(coroutineScope, filterDependentAvailableToolsVisibility, storageManager) },
                    filteredAvailableTools, finalAvailableToolsVisibility, togglingState, availableToolsStillLoading, connectedToTbe, onToolInstalling,
                )
            }
        }
    }
}

/**
 * How long openTool waits after a launch before calling its afterLaunch callback.
 */
private val openingStateDuration = RESETTABLE_STATE_TIMEOUT

/**
 * Reading this local without a provider throws with the given message instead of returning a
 * default size.
 */
private val LocalViewportSize = compositionLocalOf<IntSize> { error("Missing viewport size") }

/**
 * Like the viewport size local, this throws when read without a provider.
 */
private val LocalViewportScrollState = compositionLocalOf<ScrollState> { error("Missing viewport scroll state") }

/**
 * Inline loader row with secondary text, padded like an ordinary list item.
 */
@Composable
internal fun ToolsLoadingMessage() {
    val i18n = localI18n.current
    Box(modifier = Modifier.padding(defaultItemContentPadding), contentAlignment = Alignment.TopStart) {
        Loader {
            SecondaryText(i18n.trn("Getting the tool from the cloud", "Getting your tools from the cloud", 1))
        }
    }
}

/**
 * Shown inside the available-tools section when loading has finished with no entries;
 * connectedToTbe selects the organization-specific wording.
 */
@Composable
private fun NoAvailableToolsWarning(connectedToTbe: Boolean) {
    val i18n = localI18n.current
    val warningText = when {
        connectedToTbe -> i18n.tr("No other tools are currently available for your organization")
        else -> i18n.tr("No other tools are currently available")
    }

    Box(modifier = Modifier.padding(defaultItemContentPadding), contentAlignment = Alignment.TopStart) {
        SecondaryText(text = warningText)
    }
}

/**
 * Full-area empty state used by ToolsList when no group has a match and nothing is loading.
 */
@Composable
private fun NoToolsMessage() {
    val i18n = localI18n.current
    NoContent(message = i18n.tr("No tools found"))
}

/**
 * Full-screen loading placeholder used when nothing matched yet and some data is still loading.
 */
@Composable
private fun LoadingMessage() {
    val localI18n = LocalI18n.current

    // Centered loader, lifted by the tab bar height
    Column(
        modifier = Modifier.fillMaxSize().padding(bottom = defaultTabHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Loader {
            Text(localI18n.tr("Loading…"))
        }
    }
}

/**
 * Header row with the title content, followed by a count and a "New" label that fade in only while
 * displayIndicators is true. The "New" label also needs new to be true, so with displayIndicators
 * false neither label shows.
 */
@Composable
private fun ColumnHeader(
    count: Int,
    displayIndicators: Boolean,
    modifier: Modifier = Modifier,
    new: Boolean = false,
    content: @Composable () -> Unit
) {
    val localI18n = LocalI18n.current

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        content()
        FastFadeInOut(displayIndicators) {
            BasicText(count.toString())
        }

        FastFadeInOut(displayIndicators && new) {
            BasicText(localI18n.tr("New"))
        }
    }
}

/**
 * Divides each dimension by value and truncates toward zero; for example, 801x600 divided by 2f
 * gives 400x300.
 */
private operator fun IntSize.div(value: Float): IntSize {
    return IntSize((width / value).toInt(), (height / value).toInt())
}

/**
 * A tool matches when its name, version or build string matches the filter.
 */
private fun InstalledToolViewState.matches(value: String): Boolean {
    return name.valueMatches(value) || version.valueMatches(value) || build.value.valueMatches(value)
}

/**
 * Tests the cheap name check first, then the description localized with the given I18n, then every
 * tool name in toolNamesLookup, returning on the first hit.
 */
private fun SubscriptionViewState.matches(value: String, localI18n: I18n): Boolean {
    if (name.valueMatches(value))
        return true
    if (description.localize(localI18n).valueMatches(value))
        return true
    if (toolNamesLookup.any { it.valueMatches(value) })
        return true
    return false
}

/**
 * Records the open event, plus a remote-tool click when remoteEnvId is non-null, then runs launch.
 * It then suspends for openingStateDuration before calling afterLaunch. Logging happens before
 * launch, so the event is recorded even if launch throws, while the delay and afterLaunch are then
 * skipped.
 */
internal suspend fun StatisticsManager.openTool(
    eventGenerator: FusEnums.UIGenerator,
    eventType: FusEnums.ToolType,
    launch: suspend () -> Unit,
    afterLaunch: () -> Unit,
    remoteEnvId: DevEnvironmentId?,
    toolId: ToolId,
    toolBuild: BuildNumber,
    windowId: String
) {
    // The builder block fills the fields of one UI event for this window.
    logger.logVararg(Fus.Counters.UI.tools) {
        action = FusEnums.UIAction.OPEN
        generator = eventGenerator
        type = eventType
        this.windowId = windowId
    }
    // The remote click event is only logged for launches made inside a remote environment; the id
    // and build are sent as strings.
    if (remoteEnvId != null) {
        logger.logVararg(Fus.Counters.RemoteDev.remoteToolClick) {
            devEnvId = remoteEnvId.toString()
            remoteToolId = toolId.value
            remoteToolBuild = toolBuild.asString()
        }
    }
    launch()
    // Keeps the caller's opening state visible for a fixed time after launch returns.
    delay(openingStateDuration)
    afterLaunch()
}

// Composable content of the installed-tools list: the fade-in section shown
// when updates are ready, the reorderable column of installed tools with their
// child tools, and the launch, uninstall, update and install handlers they use.

@Composable
private fun RowScope.FilteredToolsContent(
  filter: String,
  installedTools: List<InstalledToolViewState>,
  statisticsManager: StatisticsManager,
  windowId: String,
  toolsListViewModel: ToolsListViewModel,
) {
  // Shown only without a filter and while some idle tool has an update ready to apply
  FastFadeInOut(
    filter.isEmpty() && installedTools.any {
      // The comparison with true treats a tool without an update item as not ready; the tool must
      // also be idle.
      it.updateItem?.isReadyToApply == true && it.isIdle
    },
    content = rememberUpdateAllFadeContent(LocalI18n.current, toolsListViewModel, statisticsManager)
  )
}

/**
 * Fire-and-forget: constructs a ReorderTools with the moved indices and invokes it inside scope,
 * so the drag handler itself never suspends.
 */
private fun launchReorder(
  scope: CoroutineScope,
  toolsListViewModel: ToolsListViewModel,
  fromIndex: Int,
  toIndex: Int,
) {
  scope.launch { ReorderTools(toolsListViewModel, fromIndex, toIndex)() }
}

/**
 * Shared launch path for an installed tool. Disabled tools only get an error from the view model;
 * otherwise onToolLaunching runs synchronously, and the actual launch runs in the given scope.
 */
private fun launchTool(
  toolState: InstalledToolViewState,
  toolsListViewModel: ToolsListViewModel,
  onToolLaunching: () -> Unit,
  toolLaunchCoroutineScope: CoroutineScope,
  statisticsManager: StatisticsManager,
  onToolLaunched: () -> Unit,
  remoteEnvironmentId: DevEnvironmentId?,
  windowId: String,
  runAs: RunAsMode,
  runInSplitMode: Boolean?,
) {
  // Disabled tools stop here, so onToolLaunching is never called for them.
  if (!toolState.isEnabled) {
    toolsListViewModel.showDisabledToolLaunchError(
      toolId = toolState.name, toolVersion = toolState.version
    )
    return
  }
  // Called before the coroutine starts, so the caller can react to the click at once.
  onToolLaunching()
  // LaunchTool is constructed with everything it needs and then invoked as a suspending call.
  toolLaunchCoroutineScope.launch {
    LaunchTool(
      statisticsManager = statisticsManager,
      onToolLaunched = onToolLaunched,
      remoteEnvironmentId = remoteEnvironmentId,
      toolState = toolState,
      windowId = windowId,
      toolsListViewModel = toolsListViewModel,
      runAs = runAs,
      runInSplitMode = runInSplitMode
    )()
  }
}

/**
 * Setting the channel id is all that is needed: ToolsList observes this state and shows the
 * uninstall dialog.
 */
private fun requestUninstall(
  toolState: InstalledToolViewState,
  uninstallToolChannelId: MutableState<ChannelId?>,
) {
  uninstallToolChannelId.value = toolState.channelId
}

/**
 * Opens the continue-update dialog in ToolsList the same way, by setting the shared channel id.
 */
private fun requestContinueUpdate(
  toolState: InstalledToolViewState,
  continueUpdateChannelId: MutableState<ChannelId?>,
) {
  continueUpdateChannelId.value = toolState.channelId
}

private fun installTool(
  toolsListViewModel: ToolsListViewModel,
  toolState: InstalledToolViewState,
  onToolInstalling: () -> Unit,
  info: NewToolInstallUnmanagedInfo,
) {
  // The version comes from the unmanaged-install info, not from the installed state, and
  // isUnmanaged marks it as installed for an unmanaged tool.
  toolsListViewModel.install(
    toolId = toolState.toolId,
    toolName = toolState.name,
    stableVersionName = info.stableVersionName,
    latestBuildNumber = info.latestBuildNumber,
    isUnmanaged = true
  )
  // Runs once the install call returns.
  onToolInstalling()
}

/**
 * Reorderable rows of installed tools, each followed by its child tools.
 */
@Composable
private fun ColumnScope.ReorderableToolsColumn(
  shownInstalledTools: List<InstalledToolViewState>,
  toolsListViewModel: ToolsListViewModel,
  isReorderingEnabled: Boolean,
  onToolLaunching: () -> Unit,
  toolLaunchCoroutineScope: CoroutineScope,
  statisticsManager: StatisticsManager,
  onToolLaunched: () -> Unit,
  remoteEnvironmentId: DevEnvironmentId?,
  windowId: String,
  onToolInstalling: () -> Unit,
  currentlyOpening: State<Set<ChannelId>>,
  uninstallToolChannelId: MutableState<ChannelId?>,
  continueUpdateChannelId: MutableState<ChannelId?>,
) {
  // Keyed by channel id, so each row keeps its remembered state attached to its own tool when the
  // order changes during a drag.
  shownInstalledTools.forEach { toolState ->
    key(toolState.channelId) {

      // The reorderable target wraps the tool row and its child rows, so a drag moves the tool
      // together with its children.
      Column(
        modifier = Modifier.reorderableTarget()
      ) {
        // A tool shows as opening while its channel id is in the view model's currently-opening
        // set.
        val isOpening = toolState.channelId in currentlyOpening.value

        // The same launchTool path serves the options menu, which supplies the run-as mode and the
        // split-mode choice.
        InstalledTool(
          state = toolState,
          toolsListViewModel = toolsListViewModel,
          isReadyToReorder = isReorderingEnabled,
          isOpening = isOpening,
          modifier = Modifier.traversalTarget(),
          onOptionsLaunch = { runAs, splitMode ->
            launchTool(
              toolState = toolState,
              toolsListViewModel = toolsListViewModel,
              onToolLaunching = onToolLaunching,
              toolLaunchCoroutineScope = toolLaunchCoroutineScope,
              statisticsManager = statisticsManager,
              onToolLaunched = onToolLaunched,
              remoteEnvironmentId = remoteEnvironmentId,
              windowId = windowId,
              runAs = runAs,
              runInSplitMode = splitMode
            )
          },
          showUninstallDialog = { requestUninstall(toolState, uninstallToolChannelId) },
          continueUpdateDialog = { requestContinueUpdate(toolState, continueUpdateChannelId) },
          installMissingTool = { info -> installTool(toolsListViewModel, toolState, onToolInstalling, info) },
        )

        // The click lambda is remembered against every value it captures, so it is rebuilt
        // whenever any of them changes and never launches with stale arguments.
        toolState.childTools.forEach { state ->
          val onChildToolClick: () -> Unit = remember(
            state,
            toolsListViewModel,
            onToolLaunching,
            toolLaunchCoroutineScope,
            statisticsManager,
            onToolLaunched,
            remoteEnvironmentId,
            toolState,
            windowId
          ) {
            onClick@{
              // A disabled child tool reports an error by its title and does not call
              // onToolLaunching.
              if (!state.isEnabled) {
                toolsListViewModel.showDisabledToolLaunchError(state.title)
                return@onClick
              }

              onToolLaunching()
              // Child launches run in the same scope as parent launches, through LaunchChildTool,
              // which also gets the parent's state.
              toolLaunchCoroutineScope.launch {
                LaunchChildTool(
                  statisticsManager = statisticsManager,
                  onToolLaunched = onToolLaunched,
                  remoteEnvironmentId = remoteEnvironmentId,
                  toolState = toolState,
                  windowId = windowId,
                  toolsListViewModel = toolsListViewModel,
                  childTool = state,
                )()
              }
            }
          }
          // Each child row is a traversal target of its own, so keyboard traversal reaches
          // children as well as their parent.
          ChildTool(
            tool = state,
            onLaunch = onChildToolClick,
            modifier = Modifier.traversalTarget(),
          )
        }
      }
    }
  }
}

/**
 * Wraps the installed rows in a reorderable column. For example, a single tool, or any non-empty
 * filter, leaves drag reordering off even when allowReordering is true.
 */
@Composable
private fun installedToolsContent(
    allowReordering: Boolean,
    listIsFiltered: Boolean,
    shownInstalledTools: List<InstalledToolViewState>,
    scope: CoroutineScope,
    toolsListViewModel: ToolsListViewModel,
    onToolLaunching: () -> Unit,
    toolLaunchCoroutineScope: CoroutineScope,
    statisticsManager: StatisticsManager,
    onToolLaunched: () -> Unit,
    remoteEnvironmentId: DevEnvironmentId?,
    windowId: String,
    onToolInstalling: () -> Unit,
    currentlyOpening: State<Set<ChannelId>>,
    uninstallToolChannelId: MutableState<ChannelId?>,
    continueUpdateChannelId: MutableState<ChannelId?>
) {
    // Reordering makes sense only for the full, unfiltered list with more than one tool
    val isReorderingEnabled = allowReordering && !listIsFiltered && shownInstalledTools.size > 1
    // Remembered by scope and view model, so the column gets the same reorder callback across
    // recompositions.
    ReorderableColumn(
        onReorder = remember(scope, toolsListViewModel) {
            { fromIndex: Int, toIndex: Int ->
                launchReorder(scope, toolsListViewModel, fromIndex, toIndex)
            }
        },
        enabled = isReorderingEnabled
    ) {
        ReorderableToolsColumn(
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

/**
 * Non-collapsible section for installed tools, with the update-all banner in its custom content
 * slot.
 */
@Composable
private fun installedToolsBlock(
    i18n: I18n,
    filter: String,
    installedTools: List<InstalledToolViewState>,
    statisticsManager: StatisticsManager,
    windowId: String,
    toolsListViewModel: ToolsListViewModel,
    allowReordering: Boolean,
    listIsFiltered: Boolean,
    shownInstalledTools: List<InstalledToolViewState>,
    scope: CoroutineScope,
    onToolLaunching: () -> Unit,
    toolLaunchCoroutineScope: CoroutineScope,
    onToolLaunched: () -> Unit,
    remoteEnvironmentId: DevEnvironmentId?,
    onToolInstalling: () -> Unit,
    currentlyOpening: State<Set<ChannelId>>,
    uninstallToolChannelId: MutableState<ChannelId?>,
    continueUpdateChannelId: MutableState<ChannelId?>
) {
    // zIndex 1 draws this section above its sibling sections in the column.
    CollapsibleColumn(
        accessibleContent = i18n.tr("Installed tools list"),
        modifier = Modifier.zIndex(1.0f),
        titleContent = { installedToolsTitle(i18n) },
        enabled = false,
        // The installed tools list cannot be collapsed
        onHeaderClick = remember { {} },
        customContent = {
            FilteredToolsContent(filter, installedTools, statisticsManager, windowId, toolsListViewModel)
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

/**
 * The trc call passes translator context ahead of the header text.
 */
@Composable
private fun installedToolsTitle(i18n: I18n) {
    Text(i18n.trc("Header of the section with installed tools", "Installed"))
}

@Composable
private fun availableSubscriptionsTitle(i18n: I18n) {
    Text(i18n.trc("Header of a collapsible section with available subscriptions", "Available subscriptions"))
}

/**
 * Toggles the subscriptions section for a header click. Only the stored flag path also receives
 * the statistics manager and window id.
 */
private fun toggleSubscriptionsVisibility(
    scope: CoroutineScope,
    filterDependentVisibilityState: MutableState<Boolean?>,
    storageManager: StorageManager,
    statisticsManager: StatisticsManager,
    windowId: String
) {
    // Without a filter-dependent override the persisted visibility is switched
    if (filterDependentSubscriptionsVisibility(filterDependentVisibilityState) == null) {
        // The stored flag is flipped in a coroutine, and the final visibility follows once the
        // storage flow emits the new value.
        scope.launch {
            storageManager.updateSubscriptionVisibility(statisticsManager, windowId)
        }
    } else {
        // The override was just read as non-null, so it is inverted in place; for example, true
        // becomes false. A later filter or match-count change then resets it.
        setFilterDependentSubscriptionsVisibility(
            filterDependentVisibilityState,
            !filterDependentSubscriptionsVisibility(filterDependentVisibilityState)!!
        )
    }
}

/**
 * Rows are keyed by subscription name so that their state stays with the matching subscription as
 * the filtered list changes.
 */
@Composable
private fun availableSubscriptionItems(filteredAvailableSubscriptions: List<SubscriptionViewState>) {
    filteredAvailableSubscriptions.forEach { subscription ->
        key(subscription.name) {
            AvailableSubscription(subscription, Modifier.traversalTarget())
        }
    }
}

/**
 * Collapsible subscriptions section: it expands according to the final visibility, and its header
 * toggles it through toggleSubscriptionsVisibility.
 */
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
    // The header click lambda is remembered against the values it captures.
    CollapsibleColumn(
        titleContent = { availableSubscriptionsTitle(i18n) },
        accessibleContent = i18n.tr("Available subscriptions list"),
        expanded = finalSubscriptionsVisibility(finalVisibilityState),
        onHeaderClick = remember(filterDependentVisibilityState, scope, storageManager, statisticsManager, windowId) {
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

/**
 * Same toggling rule as for subscriptions, except that the stored flag is updated without passing
 * statistics or a window id.
 */
private fun toggleAvailableToolsVisibility(
    scope: CoroutineScope,
    filterDependentVisibilityState: MutableState<Boolean?>,
    storageManager: StorageManager
) {
    // Without a filter-dependent override the persisted visibility is switched
    if (filterDependentToolsVisibility(filterDependentVisibilityState) == null) {
        scope.launch {
            storageManager.updateAvailableToolsVisibility()
        }
    } else {
        setFilterDependentToolsVisibility(
            filterDependentVisibilityState,
            !filterDependentToolsVisibility(filterDependentVisibilityState)!!
        )
    }
}

/**
 * Header text for available tools. A remote list never gets a suffix; a local one names its feed
 * source when that source is staging, a file or a URL.
 */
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
        when (internalSettings.toolFeedSource) {
            ToolFeedSource.STAGING -> " (from https://feed-preview.example)"
            // A null or blank path falls back to the missing-path text instead of naming an empty
            // source.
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
    // The suffix is appended after translation, so only the base title is localized.
    Text(i18n.tr("Available tools") + warning)
}

/**
 * Wraps the title in a hotkey box whose action is the same toggle as a header click; the tooltip
 * wording follows the current final visibility.
 */
@Composable
private fun availableToolsHeader(
    i18n: I18n,
    onHideAvailableTools: () -> Unit,
    finalVisibilityState: State<Boolean>,
    toolsListViewModel: ToolsListViewModel,
    internalSettings: InternalSettings
) {
    BoxWithHotkey(
        hotkey = hideAvailableTools,
        tooltip = if (finalToolsVisibility(finalVisibilityState)) i18n.tr("Hide available tools")
                             else i18n.tr("Show available tools"),
        action = onHideAvailableTools
    ) {
        availableToolsTitle(toolsListViewModel, internalSettings, i18n)
    }
}

/**
 * Header row for available tools, with the count and "New" indicators shown only while the section
 * is collapsed. For example, 5 tools collapsed show "5", plus "New" when any of them is fresh and
 * unseen.
 */
@Composable
private fun RowScope.AvailableToolsHeader(
    list: List<AvailableToolViewState>,
    finalAvailableToolsVisibility: State<Boolean>,
    i18n: I18n,
    hideAvailableTools: () -> Unit,
    viewModel: ToolsListViewModel,
    settings: InternalSettings
) {
    // Indicator is shown when any tool is fresh and not yet seen by the user
    val anyUnseenFreshTools = list.any {
        // A tool without freshness information counts as not fresh.
        it.freshnessPeriod?.let { info ->
            info.isFresh() && info.freshness == Freshness.Unseen
        } ?: false
    }

    // The indicators are passed as the negation of the visibility, so they disappear as soon as
    // the section expands.
    ColumnHeader(
        list.size,
        !isAvailableToolsVisible(finalAvailableToolsVisibility),
        Modifier,
        anyUnseenFreshTools
    ) {
        availableToolsHeader(
            i18n,
            hideAvailableTools,
            finalAvailableToolsVisibility,
            viewModel,
            settings
        )
    }
}

/**
 * Marks the section as animating; the direction flag is not consulted.
 */
private fun toggleOnChanged(togglingState: MutableState<Boolean>, opening: Boolean) {
    setToggling(togglingState, true)
}

/**
 * Clears the animating flag when the expand or collapse animation finishes.
 */
private fun toggleOffChanged(togglingState: MutableState<Boolean>, opening: Boolean) {
    setToggling(togglingState, false)
}

@Composable
private fun AnimatedVisibilityScope.NoAvailableToolsContent(connectedToTbe: Boolean) {
    NoAvailableToolsWarning(connectedToTbe)
}

/**
 * Lists the available tools, keyed by tool id. The license flag and the toggling flag are read per
 * row, and each row's install callback forwards the tool's catalog versions to the view model.
 */
@Composable
private fun AnimatedVisibilityScope.AvailableToolsList(
    viewModel: ToolsListViewModel,
    list: List<AvailableToolViewState>,
    onToolInstalling: () -> Unit,
    togglingState: MutableState<Boolean>
) {
    Column {
        // Collected once for the whole column, and the same value is passed to every row.
        val licenseUIEnabledState =
            viewModel.licenseUIEnabled.collectAsState()
        list.forEach { toolState ->
            key(toolState.toolId) {
                // The first lambda reports that a tool was revealed; the trailing one receives
                // install info and destructures its first component as isUnmanaged.
                AvailableTool(
                    toolState,
                    viewModel.isRemote,
                    isToggling(togglingState),
                    isLicenseUiEnabled(licenseUIEnabledState),
                    Modifier.traversalTarget(),
                    {
                        // Tells the view model that this tool was revealed to the user.
                        viewModel.revealed(toolState.toolId)
                    }
                ) { (isUnmanaged) ->
                    viewModel.install(
                        toolState.toolId,
                        toolState.name,
                        toolState.stableVersionName,
                        toolState.latestBuildNumber,
                        isUnmanaged
                    )
                    // Runs after the install request has been handed to the view model.
                    onToolInstalling()
                }
            }
        }
    }
}

/**
 * Shows exactly one of three states inside one Box (loading, empty, or the list), so the outgoing
 * and incoming states overlap while they cross-fade.
 */
@Composable
private fun CollapsibleColumnScope.collapsibleToolsBody(
  availableToolsLoading: Boolean,
  filteredAvailableTools: List<AvailableToolViewState>,
  connectedToTbe: Boolean,
  toolsListViewModel: ToolsListViewModel,
  onToolInstalling: () -> Unit,
  togglingState: MutableState<Boolean>,
) {

  Box(contentAlignment = Alignment.TopStart) {

    FadeInOut(availableToolsLoading) {
      SecondaryText(
        text = "Loading available tools..."
      )
    }

    FadeInOut(!availableToolsLoading && filteredAvailableTools.isEmpty()) {
      NoAvailableToolsContent(connectedToTbe)
    }

    FadeInOut(!availableToolsLoading && filteredAvailableTools.isNotEmpty()) {
      AvailableToolsList(
        toolsListViewModel,
        filteredAvailableTools,
        onToolInstalling,
        togglingState,
      )
    }
  }

}

/**
 * Collapsible available-tools section. Its header click and hotkey both run hideAvailableTools,
 * and the animation callbacks drive togglingState for the whole time the section animates.
 */
@Composable
private fun collapsibleToolsSection(
  i18n: I18n,
  toolsListViewModel: ToolsListViewModel,
  internalSettings: InternalSettings,
  hideAvailableTools: () -> Unit,
  filteredAvailableTools: List<AvailableToolViewState>,
  finalAvailableToolsVisibility: State<Boolean>,
  togglingState: MutableState<Boolean>,
  availableToolsLoading: Boolean,
  connectedToTbe: Boolean,
  onToolInstalling: () -> Unit,
) {

  // Gives the section a highlightable transparent decoration and, for local lists, the red frame
  // when the feed source is not production.
  CollapsibleColumn(
    titleContent = {
      AvailableToolsHeader(
        filteredAvailableTools,
        finalAvailableToolsVisibility,
        i18n,
        hideAvailableTools,
        toolsListViewModel,
        internalSettings,
      )
    },
    accessibleContent = i18n.tr("List of available tools"),
    modifier = Modifier.highlightable(AvailableToolsList, ThemeColor(Color.Transparent))
      .let {
        // Local lists fed from a non-production source get a red frame
        if (!toolsListViewModel.isRemote && internalSettings.toolFeedSource != ToolFeedSource.PRODUCTION)
          // The border is two dp wide, uses the current red status color, and has a one-unit
          // corner radius.
          it.border(2.dp, CrystalPalette.Statuses.red.current, RoundedCornerShape(getUnit(1)))
        else it
      },
    expanded = isAvailableToolsVisible(finalAvailableToolsVisibility),
    onHeaderClick = hideAvailableTools,
    onAnimationStart = remember { { toggleOnChanged(togglingState, it) } },
    onAnimationEnd = remember { { toggleOffChanged(togglingState, it) } },
  ) {
    collapsibleToolsBody(
      availableToolsLoading,
      filteredAvailableTools,
      connectedToTbe,
      toolsListViewModel,
      onToolInstalling,
      togglingState
    )
  }
}

/**
 * Reads the subscriptions override; null means that the stored setting decides.
 */
private fun filterDependentSubscriptionsVisibility(state: MutableState<Boolean?>): Boolean? = state.value

private fun setFilterDependentSubscriptionsVisibility(state: MutableState<Boolean?>, value: Boolean) {
    state.value = value
}

/**
 * Reads the available-tools override; null means that the stored setting decides.
 */
private fun filterDependentToolsVisibility(state: MutableState<Boolean?>): Boolean? = state.value

private fun setFilterDependentToolsVisibility(state: MutableState<Boolean?>, value: Boolean) {
    state.value = value
}

/**
 * These readers return the current value of the State they are given, so calling them during
 * composition subscribes the caller to changes.
 */
private fun finalSubscriptionsVisibility(state: State<Boolean>): Boolean = state.value

private fun finalToolsVisibility(state: State<Boolean>): Boolean = state.value

private fun isAvailableToolsVisible(state: State<Boolean>): Boolean = state.value

private fun isToggling(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the animating flag that AvailableToolsList reads for each row.
 */
private fun setToggling(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLicenseUiEnabled(state: State<Boolean>): Boolean = state.value

/**
 * Constructs a ToggleAvailableSubscriptions for this storage and invokes it, so the subscription
 * toggle also has the statistics manager and window id.
 */
private suspend fun StorageManager.updateSubscriptionVisibility(statisticsManager: StatisticsManager, windowId: String) =
    ToggleAvailableSubscriptions(this, statisticsManager, windowId)()

/**
 * Delegates to toggleAvailableTools with this storage manager.
 */
private suspend fun StorageManager.updateAvailableToolsVisibility() = toggleAvailableTools(this)
