/*
 * Turns channel states from ToolManager, the available-tools feed, the install permission and
 * licenses into ToolDescription flows, and passes user actions on to ToolManager. Two eagerly
 * started flows, orderedTools and allTools, rebuild every channel's description whenever any of
 * those inputs changes. Per-key caches derive lazily started flows from them, or query the feed
 * again for each new feed version. Each get method first calls ensureCleanupLaunched, which starts
 * a single collector that prunes per-channel caches. Install and update checks compare download
 * size with free disk space before any work is handed to ToolManager.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolUpdate
import kotlinx.datetime.Clock
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.StorageUtils
import com.jetbrains.toolbox.common.extensions.move
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.enterprise.enterpriseExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.licensing.LicenseCollection
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.resharper.model.reSharperExtension
import com.jetbrains.toolbox.settings.Freshness
import com.jetbrains.toolbox.settings.FreshnessPeriod
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.FeedSource
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.asVersionValues
import com.jetbrains.toolbox.tools.provider.getStableVersion
import com.jetbrains.toolbox.tools.provider.queryBuildInfoOrNull
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.queryBuildsOrNull
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import com.jetbrains.toolbox.tools.provider.queryVersionsInfoOrNull
import com.jetbrains.toolbox.tools.provider.queryVersionsOrNull
import com.jetbrains.toolbox.manager.getApplicationInstallPath
import com.jetbrains.toolbox.util.getOrderedTools
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toDeprecatedInstant
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Each of the three builds becomes an AvailableToolBuild when present and stays null otherwise.
 * failedUpdate is passed on only while an update is offered, so a failure with no update left to
 * retry shows as null.
 */
fun ChangeOptions.toChangeOptionsDescription(): ToolDescription.ChangeOptionsDescription =
    ToolDescription.ChangeOptionsDescription(
        update?.toAvailableToolBuild(),
        skippedUpdate?.toAvailableToolBuild(),
        downgrade?.toAvailableToolBuild(),
        status,
        failedUpdate?.takeIf { update != null }
    )

/**
 * Uses the update's target build whether the update is a full download or a set of patches.
 */
fun ToolUpdate.toAvailableToolBuild(): AvailableToolBuild = AvailableToolBuild.of(build)

/**
 * A missing notification gives an Enterprise whose notification is null. The deadline test is
 * inclusive: a deadline equal to clock.now() already counts as expired.
 */
fun EnterpriseToolExtension.toEnterprise(clock: Clock) = ToolDescription.Enterprise(notification?.let {
    ToolDescription.Enterprise.Notification(
        isExpired = (it.deadline <= clock.now()),
        deadline = it.deadline,
        description = it.description
    )
})

/**
 * Folds the many channel states into a few display states. Terminal states show as not installed
 * and carry a reason only for InstallationUnsuccessful. The three pending-update states are cast
 * without a check to PendingToolUpdate and to SupportRestart, so each must implement both or a
 * ClassCastException is thrown. Of those three, only UpdatePending can be cancelled. Every state
 * not matched by a branch falls through to Updating.
 */
fun ChannelState.toDescriptionState(): ToolDescription.State {
    // In the Updating branch, a tool is launchable only when it is already installed and the
    // channel is neither installing nor recovering. The configurator flow exists only for
    // ApplyingConfigurator, and progress only for Measurable states.
    return when (this) {
        is ChannelState.Terminal -> ToolDescription.State.Terminal(
            title = localizableName(),
            isInstalled = false,
            isCancelable = false,
            reason = (this as? ChannelState.InstallationUnsuccessful)?.reason
        )

        is ChannelState.Uninstalling ->
            ToolDescription.State.Uninstalling(localizableName(), true, false)

        is ChannelState.RefreshingPendingToolUpdate, is ChannelState.UpdatePending, is ChannelState.PendingInstantUpdate -> ToolDescription.State.UpdatePending(
            title = localizableName(),
            isInstalled = true,
            isCancelable = this is ChannelState.UpdatePending,
            reason = (this as ChannelState.PendingToolUpdate).reason,
            restartState = (this as ChannelState.SupportRestart).restartState,
            updateVersionName = (this as ChannelState.PendingToolUpdate).build.version.name
        )

        is ChannelState.Idle, is ChannelState.SelfUpdatePending, is ChannelState.RefreshingPendingSelfUpdate ->
            ToolDescription.State.Idle(localizableName(), true, false)

        is ChannelState.Refreshing -> ToolDescription.State.Refreshing(localizableName(), true, false)
        is ChannelState.ConfigurationPending ->
            ToolDescription.State.ConfigurationPending(localizableName(), true, false, restartState)

        else ->
            ToolDescription.State.Updating(
                title = localizableName(),
                isInstalled = (tool is InstalledTool),
                isCancelable = isCancelable(),
                isLaunchable = (tool is InstalledTool && this !is ChannelState.Installing && this !is ChannelState.Recovering),
                configurator = (this as? ChannelState.ApplyingConfigurator)?.let { SingleStateFlow(localizableName()) },
                progressState = (this as? ChannelState.Measurable)?.progress
            )
    }
}

/** The states a running change can be cancelled in (those the channel state machine takes a cancel request in). */
private fun ChannelState.isCancelable(): Boolean = when (this) {
    is ChannelState.CheckingForUpdates, is ChannelState.Downloading, is ChannelState.Verifying, is ChannelState.Unpacking,
    is ChannelState.BackupVerifying, is ChannelState.PreparingForInstantUpdate, is ChannelState.ConfiguringForInstantUpdate,
    is ChannelState.PerformingInstantUpdate, is ChannelState.Installing, is ChannelState.ConfiguringAfterInstall,
    is ChannelState.ConfiguringAfterUpdate, is ChannelState.CancellingPendingUpdate, is ChannelState.PatchDownloading,
    is ChannelState.PatchVerifying, is ChannelState.Patching, is ChannelState.ApplyingConfigurator -> true
    else -> false
}

/**
 * The when has no else branch, so it must cover every ChannelState subtype; a new subtype fails to
 * compile until it gets a label here. Several states share one text, for example Verifying,
 * PatchVerifying and BackupVerifying.
 */
fun ChannelState.localizableName(): LocalizableString {
    return when (this) {
        is ChannelState.Initial -> trl("")
        is ChannelState.CheckingForUpdates,
        is ChannelState.PatchDownloading,
        is ChannelState.Downloading -> trl("Downloading…")

        is ChannelState.Idle -> trl("")
        is ChannelState.Refreshing -> trl("")
        is ChannelState.InstallationUnsuccessful -> trl("")
        is ChannelState.Installing,
        is ChannelState.PerformingInstantUpdate -> trl("Installing…")

        is ChannelState.SelfUpdate -> trl("Restarting…")
        is ChannelState.PreparingForInstantUpdate,
        is ChannelState.Configuring,
        is ChannelState.ConfiguringForInstantUpdate -> trl("Configuring…")

        is ChannelState.PatchVerifying -> trl("Verifying…")
        is ChannelState.Patching -> trl("Applying patches…")
        is ChannelState.Uninstalled -> trl("")
        is ChannelState.Uninstalling -> trl("Uninstalling…")
        is ChannelState.Unpacking -> trl("Unpacking…")
        is ChannelState.UpdatePending,
        is ChannelState.SelfUpdatePending,
        is ChannelState.PendingInstantUpdate -> trl("Update ready")

        is ChannelState.CancelingInstantUpdate,
        is ChannelState.CancellingPendingUpdate -> trl("Cancelling…")

        is ChannelState.RefreshingPendingUpdate -> trl("")
        is ChannelState.Verifying -> trl("Verifying…")
        is ChannelState.BackupVerifying -> trl("Verifying…")
        is ChannelState.ApplyingConfigurator -> trl("")
        is ChannelState.ResettingSettings -> trl("Resetting…")
        is ChannelState.ConfigurationPending -> trl("Restart to apply new settings…")
        is ChannelState.UpdateFailed -> trl("Update failed…")
        is ChannelState.Preinstalling -> trl("")
        is ChannelState.Recovering -> trl("Recovering…")
        is ChannelState.CheckingInstantUpdateEligibility -> trl("")
        is ChannelState.Abandoned -> trl("")
    }
}

/**
 * Property initializers run from top to bottom, so availableToolsVersion and installationAllowed
 * exist before orderedTools and allTools combine them. The two lazy async blocks touch later
 * properties only when they are first awaited.
 */
internal class LocalToolStateManager(
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val downloadManager: DownloadManager,
    private val licenseInfoProvider: LicenseInfoProvider,
    environmentDescriptorProvider: EnvironmentDescriptorProvider,
    private val storageUtils: StorageUtils,
    internal val clock: Clock,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val coroutineScope: CoroutineScope,
    internal val toolsFacade: AvailableToolsFacade,
) : ToolStateManager {

    /**
     * Emits whether the current environment allows installing tools. While it is false,
     * availableToolsList is empty and every description reports no installable versions.
     */
    private val installationAllowed = environmentDescriptorProvider.descriptor.map { descriptor -> descriptor.installationAllowed }

    /**
     * The feed version as a Long, shared with replay 1 so each new combine starts from the latest
     * version instead of waiting for the next one. orderedTools and allTools collect it eagerly,
     * so WhileSubscribed keeps it running for the life of the scope.
     */
    private val availableToolsVersion = toolsFacade
        .observeAvailableToolsVersion()
        .asVersionValues()
        .shareIn(coroutineScope, SharingStarted.WhileSubscribed(), replay = 1)

    /**
     * Combined only into availableToolsListFlow, so that the list carries the feed source it was
     * built from.
     */
    private val currentFeedSource = toolsFacade.currentFeedSource()

    /**
     * Builds the same descriptions as allTools, but as a list of pairs in the order that
     * toolManager.getOrderedTools(settingsManager) gives. It starts eagerly with an empty list, so
     * readers see no tools until the first combine has run.
     */
    private val orderedTools = combine(
        toolManager.getOrderedTools(settingsManager),
        installationAllowed,
        availableToolsVersion,
        licenseInfoProvider.licenseCollection,
    ) { tools, installationAllowed, availableToolsVersion, licenseCollection ->

        tools.map { (channelId, channelState) ->
            val availableBuilds = toolsFacade.builds.queryBuildsOrNull(
                predicate = BuildPredicate.all(channelState.tool.toolId),
                version = AvailableToolsVersion.Specific(availableToolsVersion)
            )
            // A null result (failed query) stays null, and then the description reports nothing to
            // install. Otherwise the builds are grouped per version.
            val availableVersions = availableBuilds.toVersionWithBuilds()
            // The feed's tool metadata comes from the first build, and is null when the query
            // found no builds.
            val availableTool = availableBuilds?.firstOrNull()?.tool

            channelId to ToolDescription.of(
                channelState = channelState,
                availableTool = availableTool,
                availableVersions = availableVersions,
                clock = clock,
                installationAllowed = installationAllowed,
                licenseCollection = licenseCollection
            )
        }
    }
        .stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

    /**
     * Keyed by channel and built from toolManager.model instead of the ordered list. The
     * per-channel and per-build getters derive from it, and the cleanup collector prunes caches by
     * its keys.
     */
    private val allTools: StateFlow<Map<ChannelId, ToolDescription>> = combine(
        toolManager.model,
        availableToolsVersion,
        installationAllowed,
        licenseInfoProvider.licenseCollection,
    ) { tools, availableToolsVersion, installationAllowed, licenseCollection ->
        tools.mapValues { (_, channelState) ->
            val availableBuilds = toolsFacade.builds.queryBuildsOrNull(
                predicate = BuildPredicate.all(channelState.tool.toolId),
                version = AvailableToolsVersion.Specific(availableToolsVersion)
            )
            // Same per-channel feed lookup as in orderedTools, so every recompute queries the feed
            // once for each channel.
            val availableVersions = availableBuilds.toVersionWithBuilds()
            val availableTool = availableBuilds?.firstOrNull()?.tool

            ToolDescription.of(
                channelState = channelState,
                availableTool = availableTool,
                availableVersions = availableVersions,
                clock = clock,
                installationAllowed = installationAllowed,
                licenseCollection = licenseCollection
            )
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, initialValue = emptyMap())

    /**
     * Lazy, so storage is not collected until availableToolsListFlow first awaits it. stateIn
     * without an initial value suspends until storage emits once, so the await returns a StateFlow
     * that already holds the freshness map.
     */
    private val toolFreshnessFlow = coroutineScope.async(start = CoroutineStart.LAZY) {
        storageManager.storage.map { storage -> storage.toolFreshness }.stateIn(coroutineScope)
    }

    /**
     * Data class equality over all three fields lets repeated requests for one build share a
     * single cached flow.
     */
    private data class InstalledToolKey(
        private val toolId: ToolId,
        private val versionName: String,
        private val buildNumber: BuildNumber
    )

    /**
     * Key for availableToolBuildCache, compared over all three fields.
     */
    private data class AvailableToolBuildKey(
        private val toolId: ToolId,
        private val versionName: String,
        private val buildNumber: BuildNumber
    )

    // Data state
    private val orderedToolsCache = ConcurrentHashMap<ToolId, StateFlow<List<Pair<ChannelId, ToolDescription>>>>()
    /**
     * The cleanup collector prunes only this cache and whatsNewCache, whenever a channel leaves
     * allTools.
     */
    private val installedToolCache = ConcurrentHashMap<ChannelId, StateFlow<ToolDescription?>>()
    private val whatsNewCache = ConcurrentHashMap<ChannelId, StateFlow<WhatsNew?>>()
    /**
     * Keyed by ToolId or by build, not by channel, so removing a channel leaves these entries in
     * place.
     */
    private val availableVersionsCache = ConcurrentHashMap<ToolId, StateFlow<AvailableVersions?>>()
    private val availableToolCache = ConcurrentHashMap<ToolId, StateFlow<AvailableToolDescription?>>()
    private val installedToolByBuildCache = ConcurrentHashMap<InstalledToolKey, StateFlow<Pair<ChannelId, ToolDescription>?>>()
    private val availableToolBuildCache = ConcurrentHashMap<AvailableToolBuildKey, SharedFlow<AvailableToolBuild>>()

    // Lifecycle management
    private val cleanupJob = AtomicReference<Job?>(null)

    /**
     * The first call starts the lazy async, which first awaits toolFreshnessFlow. Later calls get
     * the same StateFlow.
     */
    override suspend fun getAvailableToolsList(): StateFlow<AvailableToolsList> {
        ensureCleanupLaunched()
        return availableToolsListFlow.await()
    }

    override suspend fun getOrderedTools(toolId: ToolId?): StateFlow<List<Pair<ChannelId, ToolDescription>>> {
        ensureCleanupLaunched()

        // A null toolId means no filter: the shared list itself is returned and nothing is cached.
        if (toolId == null) return orderedTools

        // A filtered view per tool, seeded with a filter of the current snapshot so its value is
        // right before the lazy collector first runs. Concurrent callers for one toolId get the
        // one flow that the map stores.
        return orderedToolsCache.getOrPut(toolId) {
            val mapFlow = orderedTools.map { tools -> tools.filter { it.second.toolId == toolId } }
            val initialValue = orderedTools.value.filter { it.second.toolId == toolId }
            mapFlow.stateIn(coroutineScope, SharingStarted.Lazily, initialValue)
        }
    }

    override suspend fun getAvailableTool(toolId: ToolId): StateFlow<AvailableToolDescription?> {
        ensureCleanupLaunched()
        // Recomputed for each feed version. Lazily starts on the first subscriber and keeps
        // running afterwards. The value is null until the first version is processed, and also
        // when the feed has no stable build of the tool.
        return availableToolCache.getOrPut(toolId) {
            availableToolsVersion
                .map { version -> availableToolDescription(toolId, AvailableToolsVersion.Specific(version)) }
                .stateIn(coroutineScope, SharingStarted.Lazily, null)
        }
    }

    override suspend fun getInstalledTool(channelId: ChannelId): StateFlow<ToolDescription?> {
        ensureCleanupLaunched()
        // Seeded with the channel's current description. The value is null whenever the channel is
        // missing from allTools.
        return installedToolCache.getOrPut(channelId) {
            allTools.map { tools -> tools[channelId] }
                .stateIn(coroutineScope, SharingStarted.Lazily, allTools.value[channelId])
        }
    }

    override suspend fun getInstalledTool(
        toolId: ToolId,
        versionName: String,
        buildNumber: BuildNumber
    ): StateFlow<Pair<ChannelId, ToolDescription>?> {
        ensureCleanupLaunched()
        // Derived from allTools without a collector of its own, so value stays current for the
        // synchronous reads and a cached or lost flow keeps nothing running.
        return installedToolByBuildCache.getOrPut(InstalledToolKey(toolId, versionName, buildNumber)) {
            // Scans all channels on every change of allTools. When several channels hold the same
            // build, the first entry in the map's iteration order wins.
            allTools
                .mapState { tools ->
                    tools.entries
                        .firstOrNull { (_, tool) ->
                            tool.toolId == toolId && tool.versionName == versionName && tool.buildNumber == buildNumber
                        }
                        ?.toPair()
                }
        }
    }

    override suspend fun getWhatsNew(channelId: ChannelId): StateFlow<WhatsNew?> {
        ensureCleanupLaunched()
        return whatsNewCache.getOrPut(channelId) {
            // Recomputed when either the feed version or the model changes, and looks notes up at
            // that exact feed version rather than Current. A channel missing from the model, or a
            // build and version without notes, gives null.
            combine(
                availableToolsVersion,
                toolManager.model,
            ) { version, model ->
                model[channelId]?.let { getWhatsNew(it, AvailableToolsVersion.Specific(version)) }
            }
                .stateIn(coroutineScope, started = SharingStarted.Lazily, initialValue = null)
        }
    }

    override suspend fun getAvailableToolBuild(
        toolId: ToolId,
        versionName: String,
        buildNumber: BuildNumber
    ): SharedFlow<AvailableToolBuild> {
        ensureCleanupLaunched()
        return availableToolBuildCache.getOrPut(
            AvailableToolBuildKey(
                toolId = toolId,
                versionName = versionName,
                buildNumber = buildNumber
            )
        ) {
            // mapLatest cancels a feed query that is still running when a newer version arrives.
            // filterNotNull drops versions that lack the build, so new subscribers wait until the
            // build appears, and the replayed value stays the last build found. The upstream keeps
            // running 5 seconds after the last subscriber leaves, so a resubscription within that
            // window reuses it.
            availableToolsVersion
                .mapLatest {
                    toolsFacade.builds.queryBuildOrNull(
                        predicate = BuildPredicate.specific(
                            toolId = toolId,
                            buildNumber = buildNumber,
                            versionName = versionName
                        )
                    )?.let { AvailableToolBuild.of(it) }
                }
                .filterNotNull()
                .shareIn(
                    scope = coroutineScope,
                    started = SharingStarted.WhileSubscribed(stopTimeoutMillis = 5.toDuration(DurationUnit.SECONDS).inWholeMilliseconds),
                    replay = 1,
                )
        }
    }

    override suspend fun getAvailableVersions(toolId: ToolId): StateFlow<AvailableVersions?> {
        ensureCleanupLaunched()
        return availableVersionsCache.getOrPut(toolId) {
            // Unlike getAvailableToolBuild, null is kept here: a failed version query shows as
            // null. The upstream stops 5 seconds after the last subscriber leaves, while the
            // StateFlow keeps its last value.
            availableToolsVersion
                .map { version ->
                    toolsFacade.versions.queryVersionsOrNull(toolId, AvailableToolsVersion.Specific(version))
                        ?.let { AvailableVersions.of(it) }
                }
                .stateIn(
                    coroutineScope,
                    SharingStarted.WhileSubscribed(stopTimeoutMillis = 5.toDuration(DurationUnit.SECONDS).inWholeMilliseconds),
                    null
                )
        }
    }

    override suspend fun reorderTools(fromIndex: Int, toIndex: Int) {
        // An index of -1 or a move to the same position leaves the settings untouched.
        if (fromIndex == -1 || toIndex == -1 || fromIndex == toIndex) return
        // The new ordering is computed from the settings passed into updateSettings, while the
        // channel set comes from a snapshot of the model taken inside the block.
        settingsManager.updateSettings { settings ->
            val model = toolManager.model.value
            val tools = model.keys
            val previous = settings.ordering.installed.map { ChannelId(it) }.toSet()
            // The stored order comes first, minus channels that no longer exist, followed by
            // channels missing from it in model key order. Example: stored [A, C] and model keys
            // {A, B, C} give [A, C, B].
            var newTools = previous.filter { it in tools } + tools.filter { it !in previous }
            // Hidden tools are removed unless showHiddenTools is set, so fromIndex and toIndex are
            // positions in this filtered list.
            if (!settings.internal.showHiddenTools) {
                newTools = newTools.filter { channelId -> model[channelId]?.tool?.hidden != true }
            }

            val newOrdering = newTools.move(fromIndex, toIndex)
            // distinct removes repeated ids before the raw ChannelId values are stored.
            settings.copy(
                ordering = settings.ordering.copy(
                    installed = newOrdering.distinct().map { it.value }
                )
            )
        }
    }

    /**
     * Records Revealed with the tool's launch date from the current feed. The date is null when
     * the feed does not know the tool or has no launch date for it.
     */
    override suspend fun revealed(toolId: ToolId) {
        storageManager.setToolFreshness(
            toolId,
            queryToolInfoById(toolId, AvailableToolsVersion.Current)?.launched?.date,
            Freshness.Revealed
        )
    }

    /**
     * Same as revealed, but records Explored.
     */
    override suspend fun explored(toolId: ToolId) {
        storageManager.setToolFreshness(
            toolId,
            queryToolInfoById(toolId, AvailableToolsVersion.Current)?.launched?.date,
            Freshness.Explored
        )
    }

    override suspend fun canInstall(toolId: ToolId, versionName: String, buildNumber: BuildNumber): PreInstallCheckResult {
        // When the feed has no such build there is nothing to measure, so the check passes.
        val build = toolsFacade.builds.queryBuildOrNull(
            predicate = BuildPredicate.specific(toolId, buildNumber, versionName)
        ) ?: return PreInstallCheckResult.WillSucceed
        // Measured as a full download, because a fresh install has no patches.
        return preCheckInstallation(ToolUpdate.Full(build))
    }

    override suspend fun install(
        toolId: ToolId,
        versionName: String,
        buildNumber: BuildNumber,
        isUnmanaged: Boolean
    ) {
        // Freshness is written only after install returns. If install throws, the tool keeps its
        // previous freshness.
        toolManager.install(toolId, versionName, buildNumber, isUnmanaged = isUnmanaged)
        storageManager.setToolFreshness(
            toolId,
            queryToolInfoById(toolId, AvailableToolsVersion.Current)?.launched?.date,
            Freshness.Installed
        )
    }

    /**
     * Does nothing. The descriptions built here always report LocalCounterpartStatus.NotNeeded.
     */
    override suspend fun installLocalCounterpart(channelId: ChannelId) = Unit

    /**
     * Checks the offered update; see preCheckUpdate for the cases that pass without a disk check.
     */
    override suspend fun canUpdate(channelId: ChannelId): PreInstallCheckResult =
        preCheckUpdate(channelId) { options -> options.update }

    override suspend fun update(channelId: ChannelId) {
        toolManager.update(channelId)
    }

    override suspend fun updateAll() {
        toolManager.updateAll()
    }

    override suspend fun canUninstall(channelId: ChannelId): UninstallResult =
        toolManager.canUninstall(channelId)

    override suspend fun uninstall(channelId: ChannelId) {
        toolManager.uninstall(channelId)
    }

    override suspend fun cancelInstallOrUpdate(channelId: ChannelId) {
        toolManager.cancel(channelId)
    }

    override suspend fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) {
        toolManager.skipUpdate(channelId, buildNumber)
    }

    /**
     * Same check as canUpdate, but applied to the skipped build.
     */
    override suspend fun canUpdateToSkipped(channelId: ChannelId): PreInstallCheckResult =
        preCheckUpdate(channelId) { options -> options.skippedUpdate }

    override suspend fun updateToSkipped(channelId: ChannelId) {
        toolManager.updateToSkipped(channelId)
    }

    override suspend fun canDowngrade(channelId: ChannelId): PreInstallCheckResult =
        preCheckUpdate(channelId) { it.downgrade }

    override suspend fun downgrade(channelId: ChannelId) {
        toolManager.downgrade(channelId)
    }

    override suspend fun refresh(channelId: ChannelId) {
        toolManager.refresh(channelId)
    }

    override suspend fun stopToUpdate(channelId: ChannelId, force: Boolean) {
        toolManager.stopToUpdate(channelId, force)
    }

    /**
     * combine with six sources uses the array overload, so the values arrive untyped and are cast
     * by position; the indices must follow the argument order above. An emission from any of the
     * six sources rebuilds the whole list. stateIn without an initial value suspends until the
     * first list is built.
     */
    private val availableToolsListFlow = coroutineScope.async(start = CoroutineStart.LAZY) {
        val toolFreshness = toolFreshnessFlow.await()
        combine(
            availableToolsVersion,
            orderedTools,
            installationAllowed,
            toolFreshness,
            licenseInfoProvider.licenseCollection,
            currentFeedSource
        ) { values ->
            @Suppress("UNCHECKED_CAST")
            availableToolsList(
                version = values[0] as Long,
                toolFreshness = values[3] as Map<ToolId, FreshnessPeriod>,
                installationAllowed = values[2] as Boolean,
                licenseCollection = values[4] as LicenseCollection<out LicenseInfo>,
                currentFeedSource = values[5] as FeedSource,
            )
        }.stateIn(coroutineScope)
    }

    /**
     * Every tool of the feed at [version] but the hidden ones (the program itself) with its stable version's latest
     * build; none while installation is not allowed here.
     */
    private suspend fun availableToolsList(
        version: Long,
        toolFreshness: Map<ToolId, FreshnessPeriod>,
        installationAllowed: Boolean,
        licenseCollection: LicenseCollection<out LicenseInfo>,
        currentFeedSource: FeedSource,
    ): AvailableToolsList {
        // The feed source is kept even when the tool list is empty.
        if (!installationAllowed) return AvailableToolsList(emptyList(), currentFeedSource)
        // A failed query is treated like an empty feed, which gives an empty tool list.
        val builds = toolsFacade.builds.queryBuildsOrNull(BuildPredicate.All, AvailableToolsVersion.Specific(version)).orEmpty()
        val now = clock.now()
        // Hidden tool ids are removed before grouping. Each group is one tool with all its builds
        // across versions.
        val tools = builds.filterNot { it.tool.toolId.hidden }.groupBy { it.tool.toolId }.values.mapNotNull { toolBuilds ->
            val tool = toolBuilds.first().tool
            // Tools with no versions, or with no stable version, are left out. The takeIf keeps
            // getStableVersion from being called on an empty list.
            val stable = toolBuilds.toVersionWithBuilds()?.takeIf { it.isNotEmpty() }?.getStableVersion() ?: return@mapNotNull null
            // The license is the best one for this tool at the single now taken above, so all
            // tools are judged at the same instant.
            AvailableToolsList.Tool(
                toolId = tool.toolId,
                name = tool.name,
                icon = stable.version.icon,
                vendor = tool.vendor?.name,
                description = tool.description,
                htmlDescription = tool.productOverview?.htmlDescription?.takeIf { it.isNotEmpty() },
                launched = tool.launched != null,
                languages = tool.languages,
                latestStableBuild = stable.latestBuild.id,
                latestStableVersionName = stable.version.name,
                freshnessPeriod = toolFreshness[tool.toolId].orMaybeConstructFromNowOn(tool.launched?.date),
                licenseInfo = licenseCollection.filter(toolId = tool.toolId).best(now),
            )
        }
        // sortedBy is stable, so tools with equal names keep their feed order.
        return AvailableToolsList(tools.sortedBy { it.name }, currentFeedSource)
    }

    /**
     * Each call builds a new lazy job. Only the call that wins compareAndSet on cleanupJob starts
     * its job; every other call cancels its job before it ever ran. So at most one collector runs
     * for each instance.
     */
    private fun ensureCleanupLaunched() {
        // Started lazily so that only the caller that wins the race runs the collector
        val job = coroutineScope.launch(start = CoroutineStart.LAZY) {
            try {
                // The collection lasts as long as the scope. If it ends with an exception, a
                // warning is logged and the job is not started again, because cleanupJob stays
                // set.
                allTools.collect { tools ->
                    // Drop cached flows of channels that no longer exist
                    installedToolCache.keys.retainAll(tools.keys)
                    whatsNewCache.keys.retainAll(tools.keys)
                }
            } catch (e: Exception) {
                Logger.warn(e, "Error during tool state cache cleanup")
            }
        }
        if (cleanupJob.compareAndSet(null, job)) job.start() else job.cancel()
    }

    /**
     * Groups builds by version in the order each version is first seen. Example: (v1, b1), (v1,
     * b2), (v2, b3) gives [v1: b1, b2] and [v2: b3]. A null list stays null.
     */
    private fun List<ToolBuild>?.toVersionWithBuilds(): List<VersionWithBuilds>? =
        this?.groupBy { it.version }
            ?.map { (version, builds) -> VersionWithBuilds(version, builds.map { it.build }) }

    /** The overview of [toolId] with its stable version's latest build; null when the feed has no build of it. */
    private suspend fun availableToolDescription(toolId: ToolId, version: AvailableToolsVersion): AvailableToolDescription? {
        // Returns null in three cases: the query fails, there are no builds, or there is no stable
        // version.
        val builds = toolsFacade.builds.queryBuildsOrNull(BuildPredicate.all(toolId), version) ?: return null
        val tool = builds.firstOrNull()?.tool ?: return null
        val stable = builds.toVersionWithBuilds()?.getStableVersion() ?: return null
        // A non-empty HTML overview is preferred, and the plain description is used otherwise.
        return AvailableToolDescription(
            tool.productOverview?.htmlDescription?.takeIf { it.isNotEmpty() } ?: tool.description,
            tool.homeUrl,
            tool.productOverview?.additionalLinks,
            AvailableToolDescription.StableVersion(stable.version.name, stable.latestBuild.id),
        )
    }

    private suspend fun queryToolInfoById(
        toolId: ToolId,
        availableToolsVersion: AvailableToolsVersion,
    ): AvailableTool? {
        return toolsFacade.tools
            .queryToolInfoOrNull(ToolPredicate.ByToolId(toolId), availableToolsVersion)
    }

    // Without a stored period, a tool launched at launchDate counts as unseen until the unseen period has passed
    private fun FreshnessPeriod?.orMaybeConstructFromNowOn(launchDate: LocalDate?): FreshnessPeriod? {
        // A stored period always wins. Example: with no stored period and launch day D, the result
        // is Unseen ending at the start of day D plus Freshness.Unseen.days, in UTC. Without a
        // launch date, null stays null.
        if (this == null && launchDate != null) {
            return FreshnessPeriod(
                Freshness.Unseen,
                launchDate.plus(Freshness.Unseen.days).atStartOfDayIn(TimeZone.UTC).toDeprecatedInstant()
            )
        }
        return this
    }

    /**
     * Build-specific notes come first. The version-level entry is used only when the build query
     * gives no notes.
     */
    private suspend fun getWhatsNew(
        channelState: ChannelState,
        availableToolsVersion: AvailableToolsVersion = AvailableToolsVersion.Current,
    ): WhatsNew? =
        getWhatsNewFromBuild(channelState, availableToolsVersion)
            ?: getWhatsNewFromVersion(channelState, availableToolsVersion)

    private suspend fun getWhatsNewFromBuild(
        channelState: ChannelState,
        availableToolsVersion: AvailableToolsVersion,
    ): WhatsNew? =
        toolsFacade.builds.queryBuildInfoOrNull(
            BuildPredicate.specific(
                channelState.tool.toolId,
                channelState.tool.buildNumber,
                channelState.tool.versionName
            ),
            availableToolsVersion
        )?.whatsNew

    /**
     * Picks the first feed version whose name equals the channel's version name.
     */
    private suspend fun getWhatsNewFromVersion(
        channelState: ChannelState,
        availableToolsVersion: AvailableToolsVersion,
    ): WhatsNew? =
        toolsFacade.versions.queryVersionsInfoOrNull(channelState.tool.toolId, availableToolsVersion)
            ?.firstOrNull { it.name == channelState.tool.versionName }
            ?.whatsNew

    private fun unusedSpace(path: Path): Long {
        return storageUtils.getFreeSpace(path, true)
    }

    /**
     * Passes with WillSucceed when the channel is unknown, has no change options, or the chosen
     * option is null. Only an existing build or patch set gets a disk check. The model is read as
     * a snapshot, not observed.
     */
    private fun preCheckUpdate(
        channelId: ChannelId,
        withOption: (ChangeOptions) -> ToolUpdate?,
    ): PreInstallCheckResult =
        toolManager.model.value[channelId]?.let { state ->
            state.changeOptions?.let(withOption)?.let { preCheckInstallation(it) }
        } ?: PreInstallCheckResult.WillSucceed

    /**
     * Example: a full download of 200 MB fails outright unless the download directory has more
     * than 200 MB free. It may fail unless the install path has more than 1000 MB free.
     */
    private fun preCheckInstallation(toolUpdate: ToolUpdate): PreInstallCheckResult {
        val path = settingsManager.settings.value.getApplicationInstallPath()
        // For patch updates, the size is the sum of all patch download sizes, for example 10 + 20
        // + 30 = 60.
        val distroSize = when (toolUpdate) {
            is ToolUpdate.Full -> toolUpdate.build.build.downloadSize
            is ToolUpdate.Patches -> toolUpdate.patches.fold(0L) { acc, patch -> acc + patch.downloadSize }
        }

        val availableDownloadSpace = unusedSpace(downloadManager.downloadDirectory)
        // The comparison is inclusive, so free space exactly equal to the download size also
        // fails.
        if (availableDownloadSpace <= distroSize) {
            return PreInstallCheckResult.WillFail(
                trl(
                    "Not enough space for tool download, required {{required}}, available {{available}}",
                    "required" to humanFileSize(distroSize, decimals = 2),
                    "available" to humanFileSize(availableDownloadSpace, decimals = 2)
                )
            )
        }

        val availableInstallationSpace = unusedSpace(path)
        // Installation space is estimated as five times the download size, and that estimate only
        // yields a warning, MayFail, never a hard failure.
        val requiredSpace = distroSize * 5
        if (availableInstallationSpace <= requiredSpace) {
            return PreInstallCheckResult.MayFail(
                trl(
                    "Only {{available}} of free disk space is available. The distribution may require up to {{required}}",
                    "required" to humanFileSize(requiredSpace, decimals = 2),
                    "available" to humanFileSize(availableInstallationSpace, decimals = 2)
                )
            )
        }

        return PreInstallCheckResult.WillSucceed
    }

    /**
     * Builds one channel's description from its state plus feed data. Fields that only an
     * installed tool has come from InstalledTool, and are null or false when the channel's tool is
     * not installed.
     */
    private suspend fun ToolDescription.Companion.of(
        channelState: ChannelState,
        availableTool: AvailableTool?,
        availableVersions: List<VersionWithBuilds>?,
        clock: Clock,
        installationAllowed: Boolean,
        licenseCollection: LicenseCollection<out LicenseInfo>,
    ): ToolDescription {
        val installedTool = channelState.tool as? InstalledTool
        // The release date comes from the feed build whose id equals the channel's build number,
        // searched across all versions. It is null when the feed lacks that build.
        val matchingBuild = availableVersions
            ?.flatMap { it.builds }
            ?.firstOrNull { it.id == channelState.tool.buildNumber }
        // The arguments are positional, so their order must match ToolDescription's parameters.
        // getWhatsNew runs a feed query at Current for each channel on every recompute, and only
        // whether it found notes is kept.
        return ToolDescription(
            channelState.tool.toolId,
            channelState.tool.toolName,
            channelState.tool.versionName,
            channelState.tool.buildNumber,
            installedTool?.intellijExtension?.productCode?.code,
            installedTool != null,
            channelState.toDescriptionState(),
            ToolDescription.LocalCounterpartStatus.NotNeeded,
            (channelState as? ChannelState.HoldsInstalledTool)?.launchCommand,
            (channelState as? ChannelState.HoldsInstalledTool)?.launchArguments,
            (channelState.changeOptions ?: ChangeOptions.noChanges).toChangeOptionsDescription(),
            channelState.tool.icon,
            when {
                // The run-as mode is set only on Windows; on every other OS it is null.
                !Os.isWindows() -> null
                channelState.channel.runAsAdministrator -> RunAsMode.RunAsAdministrator
                else -> RunAsMode.RunAsUser
            },
            installedTool?.supportsRemoteDevelopment,
            installedTool?.enterpriseExtension != null,
            installedTool?.enterpriseExtension?.toEnterprise(clock),
            installedTool?.reSharperExtension?.let { ToolDescription.ReSharper },
            installedTool?.childTools,
            getWhatsNew(channelState) != null,
            installationAllowed && availableVersions?.isNotEmpty() == true,
            availableTool?.productOverview?.additionalLinks ?: emptyList(),
            matchingBuild?.released,
            installedTool?.let { licenseCollection.filter(it).best(clock.now()) },
            availableTool?.vendor?.name,
            enterpriseChannelExtensionModifier.enterprise(channelState.channel)?.isUnmanaged ?: false,
            channelState.channel.supportsUpdateAndUninstall,
            installedTool?.revisionInfo,
        )
    }
}
