/*
 * Carries out the tool-list actions for locally installed tools. Most requests go straight to the
 * ToolManager; this class adds the steps around them. An install runs in the given coroutine
 * scope, waits for the user to accept the license, and then stores the tool's freshness. A launch
 * finds the channel in the manager's model, may set split mode, and passes the call to the
 * ToolLauncher. Both install and revealed read the last launch date from the current
 * availableTools snapshot before they write freshness.
 */
package com.jetbrains.toolbox.viewmodel.tools.local

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.Freshness
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.ToolStatusManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Coroutines started here run in coroutineScope, so cancelling that scope also cancels pending
 * installs and setup-wizard jobs.
 */
abstract class AbstractLocalToolsListViewModel(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val toolLauncher: ToolLauncher,
    private val storageManager: StorageManager,
    private val splitModeHelper: IntelliJSplitModeHelper,
    private val statusManager: ToolStatusManager,
    override val coroutineScope: CoroutineScope
) : ToolsListViewModel {
    override fun install(
        toolId: ApplicationType,
        toolName: String,
        stableVersionName: String,
        latestBuildNumber: String
    ) {
        // The build is looked up before anything is launched; if nothing matches the id, version
        // name and build number, the call returns silently.
        val build = availableTools.value.get(toolId, stableVersionName, latestBuildNumber) ?: return

        coroutineScope.launch {
            // Suspends until the user answers the license prompt; if the license is declined, both
            // the install and the freshness write are skipped.
            val acceptedLicense = uiLicenseAgreementManager.acceptLicenseAgreement(
                toolName,
                build.tool.licenseAgreement
            )

            if (acceptedLicense) {
                toolManager.install(build)
                // The snapshot is read after install returns; a missing tool or launch record
                // gives a null date.
                val lastLaunchData = availableTools.value.tools[toolId]?.tool?.launched
                storageManager.setToolFreshness(
                    toolId,
                    lastLaunchData?.date,
                    Freshness.Installed
                )
            }
        }
    }

    override fun installLocalCounterpart(channelId: ChannelId) {

    }

    override fun updateApplication(channelId: ChannelId) {
        toolManager.update(channelId)
    }

    override fun updateAll() {
        toolManager.updateAll()
    }

    override fun launchSetupWizard(channelId: ChannelId, toolId: ApplicationType): Job {
        return coroutineScope.launch {
            // Passing wait = true makes the returned Deferred complete only when the wizard
            // process ends.
            val installationProcess = launchTool(
                channelId = channelId,
                toolId = toolId,
                wait = true,
                runAs = RunAsMode.RunAsUser
            )
            installationProcess.join()
            // Runs only after the wizard process has finished, so the refresh sees the channel as
            // the wizard left it.
            toolManager.refresh(channelId)
        }


    }

    override fun launchTool(
        channelId: ChannelId,
        toolId: ApplicationType,
        wait: Boolean,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?
    ): Deferred<Unit> {
        // An unknown channel is logged and gets an already-completed Deferred, so callers that
        // await it return at once.
        val channel = toolManager.model.value[channelId]
        if (channel == null) {
            Logger.error("Can't find channelId: $channelId")
            return CompletableDeferred(Unit)
        }

        // A null runInSplitMode leaves the split-mode state alone and passes null arguments. A
        // true or false value first stores that state for the channel and then uses the launch
        // arguments it returns.
        val launchArguments = runInSplitMode?.let {
            splitModeHelper.setSplitModeState(channel.channel, it).launchArguments
        }

        return toolLauncher.launchTool(
            channelId = channelId,
            wait = wait,
            runAsMode = runAs,
            arguments = launchArguments
        )
    }

    override fun launchTool(
        executable: Path,
        arguments: List<String>,
        runAsMode: RunAsMode
    ): Deferred<Unit> {
        return toolLauncher.launchChildTool(executable, arguments, runAsMode)
    }

    override fun shutdownTool(channelId: ChannelId) {
        // Shutdown is requested only if the current status snapshot says RUNNING; any other
        // status, or no entry, does nothing.
        val status = statusManager.status.value[channelId]
        if (status == ToolStatus.RUNNING) {
            statusManager.shutdown(channelId)
        }
    }

    override suspend fun canUninstall(channelId: ChannelId): UninstallResult {
        return toolManager.canUninstall(channelId)
    }

    override fun uninstall(channelId: ChannelId) {
        toolManager.uninstall(channelId)
    }

    override fun cancel(channelId: ChannelId) {
        toolManager.cancelInstallOrUpdate(channelId)
    }

    override fun skipUpdate(channelId: ChannelId, buildNumber: String) {
        toolManager.skipUpdate(channelId, buildNumber)
    }

    override fun updateToSkipped(channelId: ChannelId) {
        toolManager.updateToSkipped(channelId)
    }

    override fun downgrade(channelId: ChannelId) {
        toolManager.downgrade(channelId)
    }

    override fun revealed(toolId: ApplicationType) {
        // Does the same freshness write as a successful install, but marks the tool Revealed
        // instead of Installed.
        val lastLaunchData = availableTools.value.tools[toolId]?.tool?.launched
        storageManager.setToolFreshness(
            toolId,
            lastLaunchData?.date,
            Freshness.Revealed
        )
    }
}
