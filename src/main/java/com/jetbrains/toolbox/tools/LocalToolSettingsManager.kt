/*
 * Builds per-channel tool settings as StateFlows and applies setting changes to channels through
 * ToolManager. The full settings come from a lazily built shared flow. It combines the tool model,
 * the available-tools version and the locked settings. Compact settings come from a second lazy
 * flow that reads only the tool model. getSettings derives one flow per channel and caches it in a
 * concurrent map, and a single cleanup coroutine evicts entries whose channel has left the
 * settings. Setters go through changeCurrentChannelSettings, which logs failures instead of
 * rethrowing. VM-options actions first check installation and file presence and throw when a check
 * fails.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.plugins.intelliJConfigDirectory
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.shell.model.ShellLauncherChannelExtension
import com.jetbrains.toolbox.shell.model.shellLauncher
import com.jetbrains.toolbox.shell.model.shellLauncherName
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import com.jetbrains.toolbox.tools.model.ApplicationQuality
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.queryVersionsInfoOrNull
import com.jetbrains.toolbox.tools.provider.toQualities
import com.jetbrains.toolbox.util.getPresentablePath
import com.jetbrains.toolbox.tools.provider.asVersionValues

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

/**
 * Implements ToolSettingsManager; every shared flow it creates is started in coroutineScope and
 * runs as long as that scope does.
 */
class LocalToolSettingsManager(
    private val availableTools: AvailableToolsFacade,
    private val toolManager: ToolManager,
    private val splitModeHelper: IntelliJSplitModeHelper,
    private val lockedSettingsProvider: LockedSettingsProvider,
    private val osIntegrationManager: OSIntegrationManager,
    private val vmOptionsSynchronizer: VmOptionsSynchronizer,
    private val intelliJSettingsUpdater: IntelliJSettingsUpdater,
    private val toolLogsDirectoryProviders: List<ToolLogsDirectoryProvider>,
    private val filesystem: FileSystem,
    private val coroutineScope: CoroutineScope
) : ToolSettingsManager {
    /**
     * The combine is only built when this Deferred is first awaited, by getSettings or the cleanup
     * job. The suspending stateIn waits for the first combined value, so await returns a StateFlow
     * that already holds a snapshot.
     */
    private val allSettingsFlow = coroutineScope.async(start = CoroutineStart.LAZY) {
        combine(
            toolManager.model,
            availableTools.observeAvailableToolsVersion().asVersionValues(),
            lockedSettingsProvider.lockedSettings
        ) { toolsModel, versionsValue, lockedSettings ->
            val qualities = loadToolQualities(toolsModel.values.map { it.tool.toolId }.toSet(), AvailableToolsVersion.Min(versionsValue))
            // A tool with no quality data gets an empty set, which makes toToolSettings offer no
            // update options for it.
            toolsModel.mapValues { (_, state) ->
                state.toToolSettings(qualities[state.tool.toolId] ?: emptySet(), lockedSettings)
            }
        }.stateIn(coroutineScope)
    }
    /**
     * Depends on the tool model alone, so compact settings never wait for available-tools versions
     * or locked settings.
     */
    private val compactSettings = coroutineScope.async(start = CoroutineStart.LAZY) {
        toolManager.model.map { modelSnapshot ->
            modelSnapshot.mapValues { (_, state) ->
                state.toCompactToolSettings()
            }
        }.stateIn(coroutineScope)
    }
    /**
     * Holds one derived flow per channel so repeated getSettings calls share a flow; the cleanup
     * job removes entries for channels that disappear.
     */
    private val settingsCache = ConcurrentHashMap<ChannelId, StateFlow<ToolSettings?>>()
    /**
     * Holds the single cleanup job; it stays null until the first getSettings call.
     */
    private val cleanupJob: AtomicReference<Job?> = AtomicReference(null)

    override suspend fun getCompactSettings(): StateFlow<Map<ChannelId, CompactToolSettings>> {
        return compactSettings.await()
    }

    /**
     * Every call creates an unstarted job, but only the call that moves cleanupJob from null to
     * its job starts it. Any other call cancels its job before it runs, so at most one cleanup
     * collector is ever launched.
     */
    private fun ensureCleanupLaunched() {
        val job = coroutineScope.launch(start = CoroutineStart.LAZY) {
            try {
                val flow = allSettingsFlow.await()
                // Drop cached flows of channels that are gone from the settings
                flow.collect { currentSettings ->
                    if (settingsCache.toMap().keys != currentSettings.keys) {
                        val keysToRemove = settingsCache.toMap().keys - currentSettings.keys
                        keysToRemove.forEach { settingsCache.remove(it) }
                    }
                }
            } catch (e: Exception) {
                Logger.warn(e, "Error during settings cache cleanup")
            }
        }
        if (cleanupJob.compareAndSet(null, job)) {
            job.start()
        } else {
            job.cancel()
        }
    }

    override suspend fun getSettings(channelId: ChannelId): StateFlow<ToolSettings?> {
        ensureCleanupLaunched()

        // Fast path: returns the shared flow already created for this channel.
        settingsCache[channelId]?.let { return it }
        val allSettings = allSettingsFlow.await()
        // The initial value is read from the current snapshot, so the flow reports the right value
        // before its lazy sharing starts collecting. That value is null when the channel is
        // absent.
        val settings = allSettings.map { it[channelId] }.stateIn(
            coroutineScope,
            SharingStarted.Lazily,
            allSettings.value[channelId]
        )

        // If two callers race, putIfAbsent keeps whichever flow was stored first and both return
        // it. The losing flow is lazily shared and never collected, so it starts nothing.
        return settingsCache.putIfAbsent(channelId, settings) ?: settings
    }

    private suspend fun loadToolQualities(
        toolIds: Set<ToolId>,
        toolsVersion: AvailableToolsVersion
    ): Map<ToolId, Set<ApplicationQuality>> {
        // Queries run one after another, one per tool id, and build a map keyed by that id.
        return toolIds.associateWith { loadToolQualities(it, toolsVersion) }
    }

    private suspend fun loadToolQualities(
        toolId: ToolId,
        toolsVersion: AvailableToolsVersion
    ): Set<ApplicationQuality> {
        // A null at any step of the chain, including a failed query, gives an empty set.
        return availableTools.versions.queryVersionsInfoOrNull(toolId, toolsVersion)?.toQualities()?.toSet()
            ?: emptySet()
    }

    override suspend fun logsExist(channelId: ChannelId): Boolean {
        return getLogs(channelId) != null
    }

    /**
     * Returns null when the channel is unknown, when it cannot become a ToolInstance, when no
     * provider yields a directory, or when that directory does not exist. Providers are asked in
     * list order and the first non-null answer wins.
     */
    override suspend fun getLogs(channelId: ChannelId): Path? {
        val toolInstance = toolManager.model.value[channelId]?.toToolInstanceOrNull() ?: return null

        val logsPath = toolLogsDirectoryProviders.firstNotNullOfOrNull { it.provideLogsDirectoryFor(toolInstance) }
            ?: return null

        if (!filesystem.exists(logsPath)) {
            return null
        }

        return logsPath
    }

    override suspend fun resetSettings(channelId: ChannelId) {
        toolManager.resetSettings(channelId)
    }

    /**
     * Changing auto-update also clears the pinned version in updateFilter, which turns off the
     * keep-using-version toggle.
     */
    override suspend fun setAutoUpdate(channelId: ChannelId, value: Boolean) {
        changeCurrentChannelSettings(channelId) { currentChannel ->
            currentChannel.copy(
                updateFilter = currentChannel.updateFilter.copy(version = null),
                autoUpdate = value
            )
        }
    }

    override suspend fun setCustomName(channelId: ChannelId, value: String?) {
        changeCurrentChannelSettings(channelId) { currentChannel ->
            currentChannel.copy(
                customName = value
            )
        }
    }

    /**
     * variant is matched against ApplicationQuality.order. This query passes no version argument,
     * unlike loadToolQualities.
     */
    override suspend fun setUpdateToOption(channelId: ChannelId, variant: Int) {
        val channelState = toolManager.model.value[channelId] ?: return
        val availableQualities = availableTools.versions.queryVersionsInfoOrNull(channelState.tool.toolId)?.toQualities() ?: emptyList()
        changeCurrentChannelSettings(
            channelId
        ) { channel ->
            splitModeHelper.setSplitModeState(channel.copy(
                updateFilter = channel.updateFilter.copy(
                    quality = availableQualities.first {
                        // first throws NoSuchElementException when no available quality has this
                        // order.
                        it.order == variant
                    }
                )
            ), false)
        }
    }

    override suspend fun setRunAsAdministrator(channelId: ChannelId, value: Boolean) {
        changeCurrentChannelSettings(
            channelId
        ) { it.copy(runAsAdministrator = value) }
    }

    override suspend fun setRunInSplitMode(channelId: ChannelId, value: Boolean) {
        changeCurrentChannelSettings(
            channelId
        ) {
            splitModeHelper.setSplitModeState(
                it,
                value
            )
        }
    }

    override suspend fun setKeepUsingVersionToggle(channelId: ChannelId, value: Boolean) {
        // Only installed tools can be pinned; otherwise the call returns without changes.
        val tool = toolManager.model.value[channelId]?.tool as? InstalledTool ?: return
        changeCurrentChannelSettings(
            channelId
        ) {
            // true pins updateFilter.version to the installed major version; false clears the pin.
            it.copy(updateFilter = it.updateFilter.copy(version = if (value) tool.majorVersion else null))
        }
    }

    override suspend fun setShellLauncherName(channelId: ChannelId, value: String) {
        changeCurrentChannelSettings(
            channelId
        ) { channel ->
            val hasShellLauncherExtension = channel.extensions.any { it is ShellLauncherChannelExtension }
            // Replaces every existing shell-launcher extension, or appends one if none exists. An
            // empty name becomes null through nullIfEmpty, so "" yields
            // ShellLauncherChannelExtension(null).
            if (hasShellLauncherExtension) {
                channel.copy(extensions = channel.extensions.map {
                    when (it) {
                        is ShellLauncherChannelExtension -> ShellLauncherChannelExtension(value.nullIfEmpty)
                        else -> it
                    }
                })
            } else {
                channel.copy(
                    extensions = channel.extensions + ShellLauncherChannelExtension(
                        value.nullIfEmpty
                    )
                )
            }
        }
    }

    override suspend fun setIntelliJSettings(
        channelId: ChannelId,
        useDefaultVmOptions: Boolean,
        xmx: String?,
        ideDirectories: IDEDirectories
    ) {
        // The updater writes the settings for the tool instance first; only then is the channel's
        // IntelliJ extension updated to record the same values.
        performActionOnVmOptions(channelId) { toolInstance, _ ->
            intelliJSettingsUpdater.applySettings(
                toolInstance,
                useDefaultVmOptions,
                xmx,
                ideDirectories
            )
            changeCurrentChannelSettings(
                channelId
            ) { channel ->
                channel.copy(extensions = channel.extensions.map {
                    // Values are passed positionally to the first three parameters of copy.
                    // Channels without an IntelliJ extension keep their extension list unchanged.
                    when (it) {
                        is IntelliJChannelExtension -> it.copy(
                            useDefaultVmOptions,
                            xmx,
                            ideDirectories
                        )

                        else -> it
                    }
                })
            }
        }
    }

    override suspend fun editVmOptions(channelId: ChannelId) {
        // Opens the VM-options file through OS integration, then asks the synchronizer to sync
        // this channel.
        performActionOnVmOptions(channelId) { _, vmOptionsPath ->
            osIntegrationManager.editFile(vmOptionsPath)
            vmOptionsSynchronizer.requestSynchronization(channelId)
        }
    }

    private fun changeCurrentChannelSettings(
        channelId: ChannelId,
        action: (currentChannel: Channel) -> Channel
    ) {
        // Any exception from changeChannelSettings is caught and logged as a warning, so the
        // public setters return normally even when the change fails.
        toolManager.runCatching {
            changeChannelSettings(channelId, action)
        }.onFailure {
            Logger.warn(it, "Unable to change current channel settings")
        }
    }

    private suspend fun performActionOnVmOptions(
        channelId: ChannelId,
        action: suspend (ToolInstance, Path) -> Unit
    ) {
        // Preconditions are checked in this order: channel known, tool installed, VM-options path
        // known, file present. Each failure throws its own error, and the action runs only when
        // all four hold.
        val channelState = toolManager.model.value[channelId] ?: throw IllegalStateException("Couldn't find meta for $channelId")
        val installedTool =
            channelState.tool as? InstalledTool ?: throw IllegalStateException("Tool in $channelId is not installed yet")
        val toolInstance = ToolInstance(channelState.channel, installedTool)
        val vmOptionsPath = toolInstance.vmoptionsPath
            ?: throw ToolSettingsManager.Companion.VMOptionsError.VMOptionsMissing
        if (!filesystem.exists(vmOptionsPath)) {
            throw ToolSettingsManager.Companion.VMOptionsError.VMOptionsFileNotFound(vmOptionsPath)
        }
        action.invoke(toolInstance, vmOptionsPath)
    }

    private suspend fun ChannelState.toToolSettings(
        qualities: Set<ApplicationQuality>,
        lockedSettings: Collection<LockedSetting>
    ): ToolSettings {
        val installedTool = tool as? InstalledTool
        val installLocation = InstallLocation(
            channel.installationDirectory,
            channel.installationDirectory.getPresentablePath()
        )
        val qualityIndices = qualities.associateBy { it.order }
        val selectedUpdateQuality = channel.updateFilter.quality
        // Options are offered only when the known quality orders plus the selected order give more
        // than one value. With known {1,2} and selected 2, the set is {1,2}, so there are two
        // options. With no known qualities and selected 3, the set is {3}, so the result is empty.
        val availableQualityIndices =  if (qualityIndices.keys.plus(selectedUpdateQuality.order).size > 1)
        { qualityIndices.keys + selectedUpdateQuality.order } else
        {
            emptySet()
        }
        // Orders are sorted ascending, and only the last index, the highest order, is marked
        // alwaysUpToDate. A selected order with no known quality counts for indexing but yields no
        // entry. For example, known {1,2} with selected 5 gives [1,2,5], so no returned option is
        // marked.
        val availableQualities = availableQualityIndices.sorted().mapIndexedNotNull { index, order ->
            qualityIndices[order]?.let { quality ->
                UpdateOption(
                    variant = order,
                    displayName = quality.name,
                    releaseNotes = quality.description,
                    alwaysUpToDate = index == availableQualityIndices.size - 1,
                    acceptableAsUpdateFallback = quality.avoidBetterQualities,
                )
            }
        }
        // Built only for installed tools that have a shell launcher; it pairs the channel's
        // launcher name with the launcher's own name.
        val shellLauncher = installedTool?.shellLauncher?.let {
            ShellScript(
                channel.shellLauncherName,
                it.name
            )
        }
        // Built only for channels with an IntelliJ extension. The default Xmx falls back to an
        // empty string when the tool has no IntelliJ extension.
        val intelliJOptions = channel.intellij?.let {
            val configDirectory = intelliJConfigDirectory
            IntelliJOptions(
                configDirectory,
                it.ideDirectories,
                it.defaultVmOptionsLocation,
                it.xmx,
                tool.intellijExtension?.defaultXmx ?: "",
                if (installLocation.fullPath.parent?.let { parent -> filesystem.isWritable(parent) } == true) {
                    null
                } else {
                    trl("The specified directory is not writable")
                },
            )
        }
        val splitModeState = splitModeHelper.getSplitModeState(channel, tool)
        // The keep-using-version flag is true whenever updateFilter holds a pinned version.
        return ToolSettings(
            channel.displayNameWithVersion(tool),
            LockableValue(
                value = channel.autoUpdate,
                isLocked = lockedSettings.contains(LockedSetting.InstallToolUpdatesAutomatically)
            ),
            channel.customName,
            availableQualities,
            selectedUpdateQuality,
            channel.updateFilter.version != null,
            installedTool?.majorVersion?.name,
            installLocation,
            splitModeState,
            intelliJOptions,
            shellLauncher
        )
    }

    /**
     * Carries only the custom name, which may be null, and the split-mode state, so it needs no
     * quality lookups.
     */
    private suspend fun ChannelState.toCompactToolSettings(): CompactToolSettings {
        val channelName = channel.customName
        val splitModeState = splitModeHelper.getSplitModeState(channel, tool)
        return CompactToolSettings(
            channelName,
            splitModeState
        )
    }
}
