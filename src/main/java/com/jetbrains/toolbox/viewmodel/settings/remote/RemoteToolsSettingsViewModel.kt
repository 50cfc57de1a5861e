/*
 * Turns a remote environment's tool settings, its disk usage and its environment descriptor into
 * one nullable view state, and sends the user's edits back to the settings and disk usage
 * services. The state is a hot flow that is collected eagerly in the publish scope. Most writes
 * are fire-and-forget coroutines in the environment scope, and their effect reaches the UI only
 * when the service flows emit again. Install location edits go through a one-slot shared flow so
 * that only the newest request is applied. Options this view model does not support are null in
 * the state and throw when their handlers are called.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.utils.toUIDevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.viewmodel.settings.toLockableValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Each section flag is taken from the environment descriptor on every emission, so a descriptor
 * change can show or hide fields without rebuilding this object.
 */
class RemoteToolsSettingsViewModel(
    private val devEnvironmentId: DevEnvironmentId,
    private val settingsService: SettingsService,
    private val diskUsageService: DiskUsageService,
    private val i18nState: StateFlow<I18n>,
    private val uiGlobalState: UIGlobalState,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val envCoroutineScope: CoroutineScope,
    publishCoroutineScope: CoroutineScope,
) : SettingsViewModel.Tools {
    /**
     * A one-slot buffer that drops the oldest value means tryEmit never suspends or fails.
     * Locations emitted faster than they are applied overwrite the pending one.
     */
    private val installLocationFlow =
        MutableSharedFlow<String>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    init {
        // Only the latest requested install location is applied; the collector subscribes before the constructor
        // returns, so a location set at once is not lost
        publishCoroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // collectLatest cancels a setInstallLocation that is still running when a newer
            // location arrives.
            installLocationFlow
                .collectLatest { location ->
                    settingsService.setInstallLocation(location)
                }
        }
    }

    /**
     * The state is null until all three flows have emitted once. It is also null when there is no
     * descriptor or when the descriptor allows neither updates nor installation.
     */
    override val state: StateFlow<SettingsViewState.Tools?> =
        combine(
            settingsService.settings(),
            diskUsageService.diskUsage(),
            environmentDescriptorManager.environmentDescriptor
        ) { settings, diskUsage, environmentDescriptor ->
            if (environmentDescriptor == null) return@combine null
            if (!environmentDescriptor.tools.allowUpdate && !environmentDescriptor.tools.allowInstallation) {
                return@combine null
            }
            // Update fields become null when updates are not allowed, and the install location
            // becomes null when installation is not allowed. A download cache below 1,000,000
            // bytes counts as empty, so 999,999 bytes is shown as empty.
            SettingsViewState.Tools(
                updateAllAutomatically = settings.updateToolsAutomatically.toLockableValue()
                    .takeIf { environmentDescriptor.tools.allowUpdate },
                createStartMenuShortcuts = null,
                createFileAssociations = null,
                generateShellScripts = null,
                instantRollback = settings.instantRollback.takeIf { environmentDescriptor.tools.allowUpdate },
                diskUsage = SettingsViewState.DiskUsage(
                    cleaningDownloadCache = diskUsage.cleaningDownloadCache,
                    removingPreviousVersions = diskUsage.removingPreviousVersions,
                    hasLeftovers = diskUsage.hasLeftovers,
                    leftoversSize = FileSize(diskUsage.leftoversSize),
                    downloadCacheSize = FileSize(diskUsage.downloadCacheSize),
                    isDownloadCacheEmpty = diskUsage.downloadCacheSize < 1_000_000,
                    backupsSize = FileSize(diskUsage.backupsSize),
                ),
                installLocation = SettingsViewState.Location(
                    value = settings.installLocation,
                    defaultValue = settings.defaultInstallLocation,
                ).takeIf { environmentDescriptor.tools.allowInstallation },
                false,
                null,
                false
            )
        }.stateIn(publishCoroutineScope, SharingStarted.Eagerly, null)

    /**
     * Nothing is returned and nothing is awaited. The toggle's new value only shows up once
     * settings() emits it.
     */
    override fun onUpdateAllAutomaticallyChange(value: Boolean) {
        launchInEnvScope {
            settingsService.setUpdateAllAutomatically(value)
        }
    }

    override fun onInstantRollbackChange(value: Boolean) {
        launchInEnvScope {
            settingsService.setInstantRollback(value)
        }
    }

    /**
     * The value is compared with the default in the current state. For example, with default
     * /opt/tools, typing /opt/tools returns "" and typing /srv returns /srv. A null state leaves
     * the default null, so the value is returned unchanged.
     */
    override fun onInstallLocationChange(value: String): String {
        installLocationFlow.tryEmit(value)
        val default = state.value?.installLocation?.defaultValue
        return if (value == default) "" else value
    }

    /**
     * A null result from the service means the directory is valid and stays null. Each error is
     * mapped to the shell launcher validation result so that its message can be reused, and it is
     * localized with the language current at call time.
     */
    override suspend fun validateInstallLocation(value: String) = settingsService.validateInstallLocation(value)
        ?.let {
            when (it) {
                DirectoryValidationErrorDto.NotDirectory -> ShellLaunchersDirectoryValidationResults.NotDirectory
                DirectoryValidationErrorDto.NotExists -> ShellLaunchersDirectoryValidationResults.NotExists
                DirectoryValidationErrorDto.NotWritable -> ShellLaunchersDirectoryValidationResults.NotWritable
            }.message.localize(i18nState.value)
        }

    /**
     * This throws IllegalStateException. The matching state fields are always null, so these
     * controls are not backed by this view model.
     */
    override fun onCreateStartMenuShortcutsChange(value: Boolean) = methodIsNotSupported()

    override fun onCreateFileAssociationChange(value: Boolean) = methodIsNotSupported()

    override fun onGenerateShellScriptsChange(value: Boolean) = methodIsNotSupported()

    override fun navigateToLeftoverIDEDirectories() {
        launchInEnvScope {
            // The navigation event is dispatched from the environment scope, not on the caller's
            // thread.
            uiGlobalState.processEvent(UIEvent.OpenLeftoversIDEDirectories(devEnvironmentId.toUIDevEnvironmentId()))
        }
    }

    /**
     * This is a no-op, so nothing happens when it is called.
     */
    override fun navigateToFrontendToolsCleanup() = Unit

    override fun cleanBackups() {
        launchInEnvScope {
            diskUsageService.cleanBackups()
        }
    }

    override fun cleanDownloadCache() {
        launchInEnvScope {
            diskUsageService.cleanDownloadCache()
        }
    }

    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) = Unit

    override fun onShellLaunchersLocationChange(value: String) = methodIsNotSupported()

    override fun onDiskUsageNotificationsEnabledChange(enabled: Boolean) = methodIsNotSupported()

    override fun onDiskUsageNotificationThresholdChange(bytes: Long) = methodIsNotSupported()

    override suspend fun validateShellScriptsLocation(value: String): Nothing = methodIsNotSupported()

    /**
     * error() throws IllegalStateException, and its Nothing return type lets it fill any
     * override's return type.
     */
    private fun methodIsNotSupported(): Nothing = error("method is not supported")

    /**
     * Coroutines launched here belong to the environment scope, so cancelling that scope drops
     * writes that have not finished.
     */
    private fun launchInEnvScope(block: suspend CoroutineScope.() -> Unit) {
        envCoroutineScope.launch(block = block)
    }
}
