/*
 * Backs the tools section of settings by merging persisted settings, locked settings, disk-usage
 * state and disk-usage status into one StateFlow of SettingsViewState.Tools. User edits go the
 * other way: toggles become settingsManager.updateSettings copies, while cleanup and navigation
 * work is launched on appScope. Install-location changes pass through a one-slot shared flow whose
 * collector, started in init, uses collectLatest so a newer path supersedes an unfinished one.
 * Location fields are shown blank when they equal the default, and blank input maps back to the
 * default. The validators return a localized message or null.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.orZero
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.hasFrontendTools
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.manager.getApplicationInstallPath
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import okio.Path
import okio.Path.Companion.toPath

/**
 * Implements SettingsViewModel.Tools; lockedSettingsProvider and i18nManager are read only while
 * the instance is being built, so they are not kept as fields.
 */
class LocalToolsSettingsViewModel(
    private val settingsManager: SettingsManager,
    lockedSettingsProvider: LockedSettingsProvider,
    private val statisticsManager: StatisticsManager,
    private val diskUsageManager: DiskUsageManager,
    internal val toolManager: ToolManager,
    internal val shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
    private val wellKnownPaths: WellKnownPaths,
    private val os: Os,
    private val uiState: UIGlobalState,
    i18nManager: I18nManager,
    private val appScope: CoroutineScope,
) : SettingsViewModel.Tools {

    /**
     * Validators read this flow's current value at call time, so each message uses whatever
     * language is active when validation runs.
     */
    private val i18nState: StateFlow<I18n> = i18nManager.state

    /**
     * Serves as the fallback for blank install input and as the value compared against to decide
     * whether the field is shown blank.
     */
    internal val defaultInstallLocation: String = wellKnownPaths.userInstallPath.toString()

    private val defaultShellLaunchersLocation: String = shellLaunchersDirectoryManager.defaultDirectory.toString()

    /**
     * Replay 1, no extra buffer and DROP_OLDEST make tryEmit always succeed without suspending,
     * and only the latest requested location is retained.
     */
    private val installLocationFlow = MutableSharedFlow<String>(1, 0, BufferOverflow.DROP_OLDEST)

    init {
        // Starts a disk-usage refresh as soon as the view model exists, so the sizes in state are
        // populated without user action.
        appScope.launch { diskUsageManager.update(false) }

        // Applies only the most recently requested install location
        appScope.launch {
            // If a new location arrives while the previous directory change is still suspended,
            // collectLatest cancels it; blank input resolves to the default install path.
            installLocationFlow.collectLatest { location ->
                toolManager.changeInstallationDirectory(location.ifBlank { defaultInstallLocation }.toPath())
            }
        }
    }

    /**
     * Recomputed whenever any of the four sources emits, so the view state never mixes settings
     * and disk usage from different moments.
     */
    override val state: StateFlow<SettingsViewState.Tools> = combineStates(
        settingsManager.settings,
        lockedSettingsProvider.lockedSettings,
        diskUsageManager.state,
        diskUsageManager.status,
    ) { settings, lockedSettings, diskUsage, diskUsageManagerStatus ->
        val tools = settings.tools
        // The value still comes from settings when locked; isLocked only reports that the
        // InstallToolUpdatesAutomatically policy applies.
        val lockableValue = LockableValue(
            value = tools.updateAllAutomatically,
            isLocked = lockedSettings.contains(LockedSetting.InstallToolUpdatesAutomatically),
        )
        // Null on every OS other than Windows, so these two options carry no value elsewhere.
        val startMenu = tools.createStartMenuShortcuts
            .takeIf { os == Os.Windows }
        val fileAssociations = tools.createFileAssociations
            .takeIf { os == Os.Windows }
        val generateShellScripts = settings.shellScripts.enabled
        // Rollback counts as enabled for any backupLimit above zero.
        val instantRollback = settings.backupLimit > 0
        // For example, if the resolved install path equals the default, the field value becomes an
        // empty string.
        val installLocation = createLocation(defaultInstallLocation, settings.getApplicationInstallPath().toString())
        // A null display path becomes an empty string, which differs from the default and is
        // therefore shown as blank.
        val shellLaunchersLocation = createLocation(defaultShellLaunchersLocation, shellLaunchersDirectoryManager.launchersDirectoryDisplayPath ?: "")
        val downloadCache = diskUsage.downloadCache
        // A missing download cache is treated as zero size.
        val downloadCacheSize = downloadCache?.size.orZero()
        // The two cleaning flags depend on a single status target, so at most one is true at a
        // time. Any cache smaller than FileSize(1_000_000) is reported as empty even when it is
        // nonzero.
        val diskUsageState = SettingsViewState.DiskUsage(
            cleaningDownloadCache = diskUsageManagerStatus is DiskUsageManager.Status.Cleaning && diskUsageManagerStatus.target == DiskUsageManager.Status.Cleaning.Target.DOWNLOAD_CACHE,
            removingPreviousVersions = diskUsageManagerStatus is DiskUsageManager.Status.Cleaning && diskUsageManagerStatus.target == DiskUsageManager.Status.Cleaning.Target.BACKUP_DIRECTORIES,
            hasLeftovers = diskUsage.leftoverIDEDirectories.isNotEmpty(),
            leftoversSize = diskUsage.leftoverIDEDirectories.totalFileSize,
            downloadCacheSize = downloadCacheSize,
            isDownloadCacheEmpty = downloadCacheSize < FileSize(1_000_000),
            backupsSize = diskUsage.backups.totalFileSize,
            notificationsEnabled = tools.diskUsageNotificationsEnabled,
            notificationThresholdBytes = tools.diskUsageNotificationThresholdBytes,
        )
        // Queried from toolManager, not from the combined sources, so it refreshes only when one
        // of the four flows emits.
        val hasFrontendTools = toolManager.hasFrontendTools()

        SettingsViewState.Tools(
            updateAllAutomatically = lockableValue,
            createStartMenuShortcuts = startMenu,
            createFileAssociations = fileAssociations,
            generateShellScripts = generateShellScripts,
            instantRollback = instantRollback,
            diskUsage = diskUsageState,
            installLocation = installLocation,
            filePickerAvailable = true,
            shellLaunchersLocation = shellLaunchersLocation,
            hasFrontendTools = hasFrontendTools,
            frontendToolsSize = diskUsage.frontendTools.totalFileSize,
        )
    }

    /**
     * Records a section-expand event for the tools section, tagged with the generator that
     * triggered it.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.TOOLS
        }
    }

    /**
     * For default "/d", the value "/d" yields Location(value = "", defaultValue = "/d"), while
     * "/x" keeps "/x".
     */
    private fun createLocation(defaultValue: String, value: String) = SettingsViewState.Location(
        value = value.takeIf { it != defaultValue }.orEmpty(), defaultValue = defaultValue
    )

    override fun onUpdateAllAutomaticallyChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(
                tools = it.tools.copy(updateAllAutomatically = value)
            )
        }
    }

    override fun onCreateStartMenuShortcutsChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(
                tools = it.tools.copy(createStartMenuShortcuts = value)
            )
        }
    }

    override fun onCreateFileAssociationChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(
                tools = it.tools.copy(createFileAssociations = value)
            )
        }
    }

    override fun onGenerateShellScriptsChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(
                shellScripts = it.shellScripts.copy(enabled = value)
            )
        }
    }

    /**
     * The toggle writes channelHistory as 2 or 1, whereas the state reads rollback from
     * backupLimit.
     */
    override fun onInstantRollbackChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(channelHistory = if (value) 2 else 1)
        }
    }

    /**
     * Runs on appScope, so the navigation event and its usage log are not tied to the caller's
     * lifetime; the event is processed before the log entry.
     */
    override fun navigateToLeftoverIDEDirectories() {
        launchInAppScope {
            uiState.processEvent(UIEvent.OpenLeftoversIDEDirectories())
            statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
            }
        }
    }

    override fun navigateToFrontendToolsCleanup() {
        launchInAppScope {
            uiState.processEvent(UIEvent.OpenFrontendToolsCleanup)
            statisticsManager.logger.logVararg(Fus.Counters.UI.frontendToolsCleanup) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
            }
        }
    }

    /**
     * Install paths are checked with the shell-launchers directory validator, and a blank value is
     * checked as the default install location.
     */
    override suspend fun validateInstallLocation(value: String): String? {
        val i18n = i18nState.value

        val directory = value.ifBlank { defaultInstallLocation }
        val validationResults = shellLaunchersDirectoryManager.validateDirectory(directory)

        val validationMessage = when (val results = validationResults) {
            is ShellLaunchersDirectoryValidationResults.Error -> {
                // A NotInPath error is ignored here, since PATH membership does not matter for an
                // install directory; every other error message is kept.
                val message = results.message
                if (results is ShellLaunchersDirectoryValidationResults.NotInPath) {
                    null
                } else {
                    message
                }
            }

            ShellLaunchersDirectoryValidationResults.Valid -> {
                null
            }
        }?.localize(i18n)

        // Priority is the validation error first, then the Spotlight warning, then null. For
        // example, on Mac a valid path outside both install roots yields the Spotlight warning,
        // and on other systems it yields null.
        return validationMessage ?: directory
            .takeIf { os == Os.Mac && !directory.toPath().isInDefaultMacOsInstallPath() }
            ?.let { i18n.tr("Spotlight integration will not work in the selected directory") }
    }

    /**
     * Persisting happens asynchronously through the collector; the return value is the field text,
     * blank when it equals the default.
     */
    override fun onInstallLocationChange(value: String): String {
        installLocationFlow.tryEmit(value)
        return value.takeIf { it != defaultInstallLocation }.orEmpty()
    }

    /**
     * Unlike the install-location check, every Error result is reported here, NotInPath included.
     */
    override suspend fun validateShellScriptsLocation(value: String): String? {
        val i18n = i18nState.value
        return shellLaunchersDirectoryManager
            .validateDirectory(value.ifBlank { defaultShellLaunchersLocation })
            .let { results ->
                (results as? ShellLaunchersDirectoryValidationResults.Error)?.message
            }?.localize(i18n)
    }

    override fun onShellLaunchersLocationChange(value: String): String {
        // Blank input also adds the default directory to PATH before the default path is used.
        val shellScriptsDir = value.ifBlank {
            shellLaunchersDirectoryManager.addDefaultDirectoryToPath()
            defaultShellLaunchersLocation
        }

        // Settings always receive the concrete directory, including the default, while the caller
        // gets a blank string back for the default.
        return shellScriptsDir.also { dir ->
            settingsManager.updateSettings {
                it.copy(shellScripts = it.shellScripts.copy(path = dir))
            }
        }.takeIf { it != defaultShellLaunchersLocation }.orEmpty()
    }

    /**
     * True when the path lies under the user or the system install root.
     */
    private fun Path.isInDefaultMacOsInstallPath() = wellKnownPaths.userInstallPath.contains(this)
            || wellKnownPaths.systemInstallPath.contains(this)

    /**
     * Fire-and-forget on appScope; progress is shown through diskUsageManager.status in state.
     */
    override fun cleanBackups() {
        launchInAppScope {
            diskUsageManager.cleanUpBackups(true)
        }
    }

    override fun onDiskUsageNotificationsEnabledChange(enabled: Boolean) {
        settingsManager.updateSettings { it.copy(tools = it.tools.copy(diskUsageNotificationsEnabled = enabled)) }
    }

    override fun onDiskUsageNotificationThresholdChange(bytes: Long) {
        settingsManager.updateSettings { it.copy(tools = it.tools.copy(diskUsageNotificationThresholdBytes = bytes)) }
    }

    /**
     * Like cleanBackups, this is observable through the Cleaning status with target
     * DOWNLOAD_CACHE.
     */
    override fun cleanDownloadCache() {
        launchInAppScope {
            diskUsageManager.cleanUpDownloadCache(true)
        }
    }

    /**
     * Ties launched work to the application scope, not to any UI scope, so it keeps running after
     * the settings screen closes.
     */
    private fun launchInAppScope(block: suspend CoroutineScope.() -> Unit) {
        appScope.launch(block = block)
    }
}
