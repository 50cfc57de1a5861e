/*
 * Turns user actions on tools into calls to the tool manager, the launcher and the storage layer.
 * Install and launch actions run as coroutines in the shared coroutineScope, while most other
 * actions pass straight through. Install first finds the channel item in the current
 * availableTools snapshot, then asks for license acceptance before installing. After a successful
 * install it records a freshness state, as revealed does, keyed by the tool's last launch date.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.settings.Freshness
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

abstract class ToolInteractionManager(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val toolLauncher: ToolLauncher,
    private val storageManager: StorageManager,
    private val splitModeHelper: IntelliJSplitModeHelper,
    protected val coroutineScope: CoroutineScope,
) {

    fun install(toolState: AvailableToolViewState) {
        // If the current snapshot has no item for this tool id, stable version and build, the
        // method returns at once and starts no coroutine.
        val availableChannelItem = availableTools.value.get(toolState.toolId, toolState.stableVersionName, toolState.latestBuildNumber) ?: return

        coroutineScope.launch {
            // If the license is declined, neither the install nor the freshness update runs.
            if (uiLicenseAgreementManager.acceptLicenseAgreement(availableChannelItem)) {
                toolManager.install(availableChannelItem)
                // The snapshot is read again after the install finishes, so the date comes from
                // whatever the tools state is then; it is null when the tool has no launch record.
                val lastLaunched = availableTools.value.tools[toolState.toolId]?.tool?.launched?.date
                storageManager.setToolFreshness(toolState.toolId, lastLaunched, Freshness.Installed)
            }
        }
    }

    fun updateApplication(channelId: ChannelId) {
        toolManager.update(channelId)
    }

    fun updateAll() {
        toolManager.updateAll()
    }

    fun launchSetupWizard(toolState: InstalledToolViewState): Job = coroutineScope.launch {
        // join suspends until the async launch has finished, so the channel refresh only runs
        // after the launcher returns.
        launchTool(toolState, wait = true, runAs = RunAsMode.RunAsUser).join()
        toolManager.refresh(toolState.channelId)
    }

    fun launchTool(
        toolState: InstalledToolViewState,
        wait: Boolean = false,
        runAs: RunAsMode? = null,
        runInSplitMode: Boolean? = null,
    ): Deferred<Unit> {
        // The arguments stay null when runInSplitMode is null or the channel has no state or
        // channel item, and the launcher then gets no extra arguments. The split-mode state is set
        // on the caller's thread, before the launch coroutine starts.
        val arguments = runInSplitMode?.let {
            toolManager.channelState[toolState.channelId]?.value?.channel?.let { channelItem ->
                splitModeHelper.setSplitModeState(channelItem, it).launchArguments
            }
        }

        // Callers get a Deferred and can await it or ignore it.
        return coroutineScope.async { toolLauncher.launchTool(toolState.channelId, wait = wait, runAs = runAs, launchArguments = arguments) }
    }

    fun launchTool(
        toolState: InstalledToolViewState.ChildTool,
    ): Deferred<Unit> {
        return coroutineScope.async { toolLauncher.launchChildTool(toolState.executable, toolState.arguments, toolState.runAsMode) }
    }

    suspend fun canUninstall(channelId: ChannelId): UninstallResult? {
        return toolManager.canUninstall(channelId)
    }

    fun uninstall(channelId: ChannelId) {
        toolManager.uninstall(channelId)
    }

    fun cancel(channelId: ChannelId) {
        toolManager.cancel(channelId)
    }

    fun skipUpdate(channelId: ChannelId, buildNumber: String) {
        // The raw string is wrapped in a BuildNumber before it is handed on.
        toolManager.skipUpdate(channelId, BuildNumber(buildNumber))
    }

    fun updateToSkipped(channelId: ChannelId) {
        toolManager.updateToSkipped(channelId)
    }

    fun downgrade(channelId: ChannelId) {
        toolManager.downgrade(channelId)
    }

    fun revealed(toolId: ApplicationType) {
        // This uses the same last-launch lookup as install, but records Revealed instead of
        // Installed.
        val lastLaunched = availableTools.value.tools[toolId]?.tool?.launched?.date
        storageManager.setToolFreshness(toolId, lastLaunched, Freshness.Revealed)
    }
}
