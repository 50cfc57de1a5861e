/*
 * Collects installed tools that need migrating, moves each one to a new channel through the tool
 * manager, and reports progress through a state flow. `addToolsToMigrate` fills the pending map
 * and can switch the UI to the migration modal. `initialize` moves the state from Uninitialized to
 * Idle. `migrate` runs in this scope: it checks for running tools, purges old versions, migrates
 * each tool in turn, then migrates OS links and ordering and logs statistics. The mutex serializes
 * these three entry points, while `done` ends migration for the rest of the session without taking
 * it.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationUninstallAction
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSLinks
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.common.i18n.LocalizableString
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.tools.model.defaultApplicationQuality
import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.manager.SettingsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.MigrationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.asTimeSource
import com.jetbrains.toolbox.i18n.gettext.I18n
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Acts as its own coroutine scope over the injected context, so the `launch` calls in `initialize`
 * and `migrate` run there and return before their work has finished.
 */
class MigrationManagerImpl(
    private val toolManager: ToolManager,
    private val applicationManager: ApplicationManager,
    private val settingsManager: SettingsManager,
    private val uiGlobalState: UIGlobalState,
    private val channelSettingsManager: ChannelSettingsManager,
    private val localItemCache: MutableStateFlow<List<LocalFeedItem>>,
    private val modelHolder: ModelHolder,
    private val notifications: Notifications,
    private val i18n: I18n,
    private val fileSystem: FileSystem,
    private val osLinks: OSLinks,
    private val statisticsManager: StatisticsManager,
    private val clock: Clock,
    override val coroutineContext: CoroutineContext
) : MigrationManager, CoroutineScope {

    /**
     * Carries a `LocalizableString` so the UI can show localized text, while the exception message
     * is `reason.toString()`; `extractReason` later matches substrings in that unlocalized form.
     */
    class MigrationException(val reason: LocalizableString, override val cause: Throwable? = null) :
        IllegalStateException(reason.toString(), cause)

    /**
     * Pending tools keyed by application and channel; adding the same key again replaces the
     * earlier entry, and `migrate` removes an entry only after that tool has been migrated.
     */
    private val toolsToMigrate = hashMapOf<ApplicationIdAndChannel, MigrationManager.Tool>()
    /**
     * Maps each migrated old key to the channel it became; `addToolsToMigrate` uses it to ignore
     * tools already handled, and `migrateOrdering` uses it to rewrite ordering entries.
     */
    private val migratedTools = hashMapOf<ApplicationIdAndChannel, ChannelId>()
    /**
     * Counts the `migrate` runs that got past the running-application check; it is reported in
     * both the run statistics and the skipped statistics.
     */
    private var runNumber = 0

    override val anyToolsToMigrate: Boolean
        get() = toolsToMigrate.any()

    /**
     * Stays at Uninitialized with no tools until `initialize` has run.
     */
    private val _state: MutableStateFlow<MigrationManager.State> =
        MutableStateFlow(
            MigrationManager.State(
                MigrationManager.MigrationStatus(MigrationManager.MigrationStep.Uninitialized, null),
                emptyList()
            )
        )
    override val state: StateFlow<MigrationManager.State> = _state.asStateFlow()

    /**
     * Serializes `addToolsToMigrate`, `initialize` and the body of `migrate`, so the pending map
     * is not changed while a run iterates over it.
     */
    private val lock = Mutex()

    /**
     * Set by `done` and never cleared here, so later `addToolsToMigrate` calls add nothing until
     * the process restarts.
     */
    private var skipMigrationUntilRelaunch: Boolean = false

    /**
     * Keys already in `migratedTools` are ignored. The modal switch checks the whole pending map,
     * not just the new tools, and `compareAndSet` changes the UI only when it is currently Normal,
     * so another modal state is never overwritten.
     */
    override suspend fun addToolsToMigrate(newToolsToMigrate: Set<MigrationManager.Tool>) {
        lock.withLock {
            if (skipMigrationUntilRelaunch) {
                return
            }

            newToolsToMigrate.forEach {
                val applicationIdAndChannel = it.localFeedItem.channel.toApplicationIdAndChannel()
                if (!migratedTools.containsKey(applicationIdAndChannel)) {
                    toolsToMigrate[applicationIdAndChannel] = it
                }
            }

            if (toolsToMigrate.any()) {
                if (settingsManager.settings.value.internal.migrationEnabled) {
                    uiGlobalState.state.compareAndSet(UIModalState.Normal, UIModalState.MigrationTo2_0)
                }
            }
        }
    }

    /**
     * Runs asynchronously under the lock, so it cannot interleave with a migration that is in
     * progress; callers see Idle only after the launched block runs.
     */
    override fun initialize() {
        launch {
            lock.withLock {
                _state.value = MigrationManager.State(
                    MigrationManager.MigrationStatus(MigrationManager.MigrationStep.Idle, null),
                    emptyList()
                )
                Logger.info("Migration manager is initialized")
            }
        }
    }

    /**
     * Checks every feed item of the tool. Any exception from the running-application check becomes
     * a `MigrationException` that names the tool, using the custom name when one is set and the
     * presentable name and version otherwise.
     */
    private suspend fun checkRunningApplication(tool: MigrationManager.Tool) {
        tool.allFeedItems.forEach {
            try {
                ApplicationUninstallAction.checkRunningApplications(File(it.installDir), true)
            } catch (ex: Exception) {
                val toolName = tool.customName ?: it.feedItem.getPresentableFullNameAndVersion()
                throw MigrationException(
                    trl("{{toolName}} is still running. Close it and try again.", "toolName" to toolName),
                )
            }
        }
    }

    /**
     * Does nothing when no tools are pending. Tools that fail stay in the map, so a later call
     * retries only those, while the per-run counters start again from zero.
     */
    override fun migrate() {
        launch {
            lock.withLock {
                // Leaving the launch block from inside `withLock` still releases the mutex.
                if (toolsToMigrate.isEmpty()) {
                    return@launch
                }

                // Measures the whole run against the injected clock; the elapsed time is logged in
                // statistics as whole seconds.
                val startTime = clock.asTimeSource().markNow()

                val totalToMigrate = toolsToMigrate.size
                var migratedCount = 0
                var failedCount = 0
                // Rebuilds the tool list from the pending map with every row reset to Unprocessed
                // and its error cleared, so a retry does not show stale results from the previous
                // run.
                _state.value = MigrationManager.State(
                    MigrationManager.MigrationStatus(
                        MigrationManager.MigrationStep.Preprocessing,
                        i18n.tr("Performing maintenance, please wait…")
                    ),
                    toolsToMigrate.values.map {
                        it.copy(status = MigrationManager.ToolMigrationStatus.Unprocessed, errorMessage = null)
                    }
                )

                // Every tool is checked before any is touched, so one running tool aborts the
                // whole run. The state goes back to Idle with the error text and the third flag
                // set, and `runNumber` is not incremented.
                try {
                    toolsToMigrate.values.forEach { checkRunningApplication(it) }
                } catch (ex: MigrationException) {
                    val errorText = ex.reason.localize(i18n)
                    Logger.warn(ex, "Cannot migrate yet since some tools are still running: $errorText")

                    _state.update { oldState ->
                        oldState.copy(
                            status = MigrationManager.MigrationStatus(
                                MigrationManager.MigrationStep.Idle,
                                errorText,
                                true
                            )
                        )
                    }

                    return@launch
                }

                // Incremented only after the running check has passed, so aborted attempts do not
                // count as runs.
                runNumber++

                try {
                    // A purge failure is only logged. The `finally` block moves the state to
                    // Processing with a "0 of N" message in either case.
                    Logger.info("Purging old versions")
                    applicationManager.purgeOldVersions(force = false)
                } catch (ex: Exception) {
                    Logger.warn(ex, "Couldn't purge old versions, continuing")
                } finally {
                    _state.update { oldState ->
                        oldState.copy(
                            status = MigrationManager.MigrationStatus(
                                MigrationManager.MigrationStep.Processing,
                                migratedToTotalCountStatus(0, totalToMigrate)
                            )
                        )
                    }
                }

                // An explicit iterator lets successful entries be removed while looping over the
                // map; entries that fail are left in place for a later run.
                val iterator = toolsToMigrate.iterator()
                while (iterator.hasNext()) {
                    val (applicationIdAndChannel, tool) = iterator.next()

                    // Marks only the current row as Processing by matching its key; the other rows
                    // keep their status.
                    _state.update { oldState ->
                        oldState.copy(tools = oldState.tools.map {
                            if (it.key == applicationIdAndChannel)
                                it.copy(status = MigrationManager.ToolMigrationStatus.Processing)
                            else
                                it
                        })
                    }

                    val feedItem = tool.localFeedItem.feedItem
                    val feedItemName = feedItem.getPresentableFullNameAndVersion()

                    try {
                        // Suspends until the tool manager reports the new channel's outcome, then
                        // drops this tool's entries from the local feed cache.
                        val channelId = migrateTool(tool)
                        localItemCache.update { cache ->
                            cache.filter { localFeedItem ->
                                localFeedItem.channel.toApplicationIdAndChannel() != applicationIdAndChannel
                            }
                        }

                        // Failure to delete the old directories is only logged. The `finally`
                        // block still removes the entry from the pending map, records the new
                        // channel and counts it as migrated, because the tool is treated as
                        // migrated once `migrateTool` has returned.
                        try {
                            Logger.info("Deleting the installation directory of ${feedItem.getPresentableFullNameAndVersion()}/${tool.localFeedItem.channel.channelId}")
                            removeDirs(tool.localFeedItem)
                        } catch (ex: Exception) {
                            Logger.warn(ex, "Couldn't delete the directories of $feedItemName")
                        } finally {
                            iterator.remove()
                            migratedTools[applicationIdAndChannel] = channelId
                            migratedCount++

                            _state.update { oldState ->
                                oldState.copy(
                                    status = oldState.status.copy(
                                        message = migratedToTotalCountStatus(migratedCount, totalToMigrate)
                                    ),
                                    tools = oldState.tools.map {
                                        if (it.key == applicationIdAndChannel)
                                            it.copy(status = MigrationManager.ToolMigrationStatus.Success)
                                        else
                                            it
                                    }
                                )
                            }
                        }
                    } catch (ex: Exception) {
                        // Catches failures from `migrateTool` and from the cache update; the tool
                        // stays pending and its row shows Failure with a reason.
                        Logger.warn(ex, "Couldn't migrate $feedItemName")
                        failedCount += 1

                        // Uses the localized text for a `MigrationException` and the raw, possibly
                        // null, message for any other exception.
                        val reason = if (ex is MigrationException) {
                            ex.reason.localize(i18n = i18n)
                        } else {
                            ex.message
                        }

                        _state.update { oldState ->
                            oldState.copy(tools = oldState.tools.map {
                                if (it.key == applicationIdAndChannel) {
                                    it.copy(status = MigrationManager.ToolMigrationStatus.Failure, errorMessage = reason)
                                } else {
                                    it
                                }
                            })
                        }
                        // A non-`MigrationException` passes null to `extractReason`, which reports
                        // it as OTHER.
                        statisticsManager.logger.log(
                            Fus.Counters.Migration.failure,
                            feedItem.applicationType,
                            feedItem.build,
                            extractReason((ex as? MigrationException)?.reason?.toString())
                        )
                    }
                }

                // Runs even when some tools failed; a failure here is logged and does not change
                // the run's result.
                try {
                    Logger.info("Migrating the OS links")
                    osLinks.migrateOsLinks()
                } catch (ex: Exception) {
                    Logger.warn(ex, "Can't migrate OS links, skipping migrating them...")
                }

                Logger.info("Migrating ordering")
                // Uses `migratedTools` as it stands after this run, so tools migrated in earlier
                // runs are remapped again.
                settingsManager.settings.update { settings -> migrateOrdering(settings) }

                applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
                val elapsed = startTime.elapsedNow()

                val migrationResult: FusEnums.MigrationResult
                // Only a run with no failures clears the whole local cache and marks the state
                // Finished, keeping the last count message. Notifications are shown only when the
                // window is not focused.
                if (failedCount == 0) {
                    localItemCache.value = emptyList()
                    Logger.info("Migration complete")
                    if (!uiGlobalState.isWindowFocused) {
                        notifications.showInfoMessage(i18n.tr("Migration completed!"))
                    }
                    _state.update { oldState ->
                        oldState.copy(
                            status = oldState.status.copy(
                                step = MigrationManager.MigrationStep.Finished,
                            )
                        )
                    }
                    migrationResult = FusEnums.MigrationResult.SUCCEEDED
                } else {
                    Logger.info("Migration incomplete, $failedCount / $totalToMigrate tool(s) failed to migrate")
                    if (!uiGlobalState.isWindowFocused) {
                        notifications.showErrorMessage(i18n.tr("Migration failed"))
                    }
                    // Replaces the status with the Failed step and the final count message, for
                    // example "3 of 5 tools successfully migrated".
                    _state.update { oldState ->
                        oldState.copy(
                            status = MigrationManager.MigrationStatus(
                                MigrationManager.MigrationStep.Failed,
                                migratedToTotalCountStatus(migratedCount, totalToMigrate)
                            )
                        )
                    }
                    migrationResult = FusEnums.MigrationResult.FAILED
                }

                // The duration is rounded to whole seconds; for example, 12.6 s is logged as 13.
                statisticsManager.logger.logVararg(Fus.Counters.Migration.run) {
                    totalTools = totalToMigrate
                    this.migratedTools = migratedCount
                    this.runNumber = this@MigrationManagerImpl.runNumber
                    duration = elapsed.toDouble(DurationUnit.SECONDS).roundToInt()
                    result = migrationResult
                }
            }
        }
    }

    /**
     * Checks substrings in order and returns the first match. For example, "Blocked by another
     * process" gives TOOL_DIRECTORY_BLOCKED. Only the last check ignores case, and null or
     * unmatched text gives OTHER.
     */
    private fun extractReason(reason: String?): FusEnums.MigrationFailureReason {
        return when {
            reason == null ->
                FusEnums.MigrationFailureReason.OTHER
            reason.contains("Cannot select installation directory") ->
                FusEnums.MigrationFailureReason.CANNOT_CREATE_DIRECTORY
            reason.contains("Cannot move files to") ->
                FusEnums.MigrationFailureReason.CANNOT_MOVE_FILES
            reason.contains("Blocked by") ->
                FusEnums.MigrationFailureReason.TOOL_DIRECTORY_BLOCKED
            reason.contains("Running", ignoreCase = true) ->
                FusEnums.MigrationFailureReason.TOOL_RUNNING
            else ->
                FusEnums.MigrationFailureReason.OTHER
        }
    }

    /**
     * With a single tool, the message omits the total; otherwise it reads "X of Y". `trn` picks
     * the plural form from `migratedCount`, so 2 of 5 gives "2 of 5 tools successfully migrated".
     */
    private fun migratedToTotalCountStatus(migratedCount: Int, totalCount: Int) =
        if (totalCount == 1) {
            i18n.trn(
                "{{migratedCount}} tool successfully migrated",
                "{{migratedCount}} tools successfully migrated",
                migratedCount,
                "migratedCount" to migratedCount.toString()
            )
        } else {
            i18n.trn(
                "{{migratedCount}} of {{totalCount}} tools successfully migrated",
                "{{migratedCount}} of {{totalCount}} tools successfully migrated",
                migratedCount,
                "migratedCount" to migratedCount.toString(),
                "totalCount" to totalCount.toString()
            )
        }

    /**
     * Maps local ordering keys to their new channel IDs and drops keys that were not migrated. It
     * removes every migrated channel from the installed ordering, then appends the mapped ones in
     * local order. For example, installed [A, C], local [x→C, y unmigrated] and migrated {C} give
     * [A, C], with C taking its place from the local ordering.
     */
    private fun migrateOrdering(settings: SelfSettings): SelfSettings {
        val oldOrdering = settings.ordering
        val oldInstalledOrdering = settings.ordering.installed.toSet()
        val oldLocalOrdering = settings.ordering.local
            .mapNotNull { migratedTools[it] }
        val combinedOrdering = oldInstalledOrdering
            .subtract(migratedTools.values.toSet())
            .plus(oldLocalOrdering)
            .distinct()

        return settings.copy(ordering = oldOrdering.copy(installed = combinedOrdering))
    }

    /**
     * Deletes the install directory and then its parent channel directory recursively. The
     * grandparent application directory is deleted only when it is empty or cannot be listed; for
     * example, deleting …/app/ch/1.0 removes 1.0 and ch, then removes app only if nothing else is
     * left in it.
     */
    private fun removeDirs(localFeedItem: LocalFeedItem) {
        val installDir = localFeedItem.installDir.toPath()
        val channelDir = installDir.parent
        val applicationDir = channelDir?.parent

        fileSystem.deleteRecursively(installDir)

        if (channelDir != null) {
            fileSystem.deleteRecursively(channelDir)
        }

        if (applicationDir != null) {
            val isDirectoryEmpty = fileSystem.listOrNull(applicationDir)?.isEmpty() ?: true
            if (isDirectoryEmpty) {
                fileSystem.delete(applicationDir)
            }
        }
    }

    /**
     * Rechecks running applications for this tool, because the upfront check in `migrate` happened
     * before earlier tools were processed.
     */
    private suspend fun migrateTool(tool: MigrationManager.Tool): ChannelId {
        val oldLocalFeedItem = tool.localFeedItem

        Logger.info("Migrating ${oldLocalFeedItem.feedItem.getPresentableFullNameAndVersion()}/${oldLocalFeedItem.channel.channelId}")

        checkRunningApplication(tool)

        // Falls back to default channel settings and a default settings model when none are stored
        // or no local entry matches.
        val channelSettings = channelSettingsManager.loadChannelSettings(oldLocalFeedItem) ?: ChannelSettings()
        // The cast assumes the model is an `ApplicationManagerModel`; if it is not, the cast
        // throws and `migrate` counts the tool as failed.
        val settingsModel = (modelHolder.model.value as ApplicationManagerModel)
            .findLocalEntry(
                oldLocalFeedItem.feedItem.applicationType,
                oldLocalFeedItem.channel.channelId
            )?.settingsModel ?: ToolSettingsModel()

        val channelId = toolManager.migrate(
            tool = tool,
            channelSettings = channelSettings,
            settingsModel = settingsModel
        )

        Logger.info("Waiting for $channelId to finish migration")

        // A missing channel state throws, and `migrate` records the failure with this exception's
        // message.
        val channelState = toolManager.channelState[channelId]
            ?: throw IllegalStateException("Channel not created")

        // Suspends until the first channel state whose `migrateState` is true; an
        // InstallationUnsuccessful state becomes a `MigrationException` carrying its reason.
        val migrationState = channelState.first(ChannelState::migrateState)

        if (migrationState is ChannelState.InstallationUnsuccessful) {
            Logger.info("Migrating $channelId failed")
            throw MigrationException(migrationState.reason)
        }
        Logger.info("Migrating $channelId succeeded")
        return channelId
    }

    /**
     * Does not take the lock. It marks migration as done in the settings, returns the UI to
     * Normal, and logs a SKIPPED run with the count of tools still pending, if any.
     */
    override fun done() {
        this.skipMigrationUntilRelaunch = true
        settingsManager.settings.update { it.copy(internal = it.internal.copy(migrationDone = true)) }
        uiGlobalState.state.value = UIModalState.Normal
        if (toolsToMigrate.any()) {
            statisticsManager.logger.logVararg(Fus.Counters.Migration.run) {
                totalTools = toolsToMigrate.size
                this.runNumber = this@MigrationManagerImpl.runNumber
                result = FusEnums.MigrationResult.SKIPPED
            }
        }
    }

    /**
     * Returns null when the group is empty or when several entries match the second rule.
     */
    private fun defaultTool(entries: List<ApplicationManagerModelLocalEntryModel>) =
        // If we have a single tool, it's the default.
        entries.singleOrNull()
        // If not, find the single tool with the default quality and no major version selected.
            ?: entries.singleOrNull { entry ->
                !entry.filter.majorVersion.selected &&
                        entry.filter.quality.levels.firstOrNull { it.selected }?.item?.order == defaultApplicationQuality.order
            }

    /**
     * Keeps only IntelliJ-platform entries, splits them by application type and then by major
     * version, and picks at most one default per group. For example, two channels of one tool and
     * version, one with a major version selected, yield only the other channel.
     */
    override fun defaultVMOptionsTools(entries: List<ApplicationManagerModelLocalEntryModel>): Set<ApplicationIdAndChannel> {
        return entries
            .filter { it.feedItem.intelliJPlatform != null } // Keep only IntelliJ platform tools.
            .groupBy { it.feedItem.applicationType } // Group them by tool ID.
            .values
            .flatMap { it.groupBy { it.feedItem.majorVersion }.values } // Group them by major version.
            .mapNotNull { defaultTool(it) } // Find the default for each group.
            .map { ApplicationIdAndChannel(it.feedItem.applicationType, it.channelId) } // Map it to its application and channel.
            .toSet()
    }
}
