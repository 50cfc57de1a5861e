/*
 * Turns actions from a local tools list into work for the tool, status, launch, settings and OS
 * managers, mostly by launching a fire-and-forget coroutine on the view model's scope so callers
 * return at once. Install first looks the tool up in the current available-tools snapshot, then
 * asks for license acceptance, and only then installs. In install and installLocalCounterpart,
 * non-fatal environment errors are caught and shown as an in-app notification through notifyError,
 * while every other failure is rethrown into the scope. The setup wizard path waits for its launch
 * to finish before refreshing the channel's state.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.manager.tool.ToolStatus
import com.jetbrains.toolbox.tools.ToolStatusManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolId
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okio.Path

abstract class AbstractLocalToolsListViewModel(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolStateManager: ToolStateManager,
    private val toolStatusManager: ToolStatusManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    override val coroutineScope: CoroutineScope,
) : ToolsListViewModel {

    override fun install(
        toolId: ToolId,
        toolName: String,
        stableVersionName: String,
        latestBuildNumber: String,
    ) {
        // The snapshot is read once, outside the coroutine; if no tool matches the id, stable
        // version and build number, the method returns silently without launching anything or
        // showing an error.
        val toolToInstall = availableTools.value.get(
            toolId,
            stableVersionName,
            latestBuildNumber,
        ) ?: return

        coroutineScope.launch {
            try {
                // Suspends until the user answers; when the agreement is declined nothing is
                // installed and no message is shown.
                val licenseAccepted = uiLicenseAgreementManager.acceptLicenseAgreement(
                    toolName, toolToInstall.tool.licenseAgreement
                )
                if (licenseAccepted) {
                    toolStateManager.install(
                        toolId,
                        stableVersionName,
                        latestBuildNumber,
                    )
                }
            } catch (e: Throwable) {
                // Environment errors are shown to the user, everything else is rethrown
                if (e !is EnvironmentError || e.isFatal()) throw e
                // notifyError launches its own coroutine, so showing the message does not extend
                // this one.
                notifyError(e)
            }
        }
    }

    /**
     * Same error handling as install, but with no available-tools lookup and no license step.
     */
    override fun installLocalCounterpart(channelId: ChannelId) {
        coroutineScope.launch {
            try {
                toolStateManager.installLocalCounterpart(channelId)
            } catch (e: Throwable) {
                if (e !is EnvironmentError || e.isFatal()) throw e
                notifyError(e)
            }
        }
    }

    /**
     * Unlike install, there is no try/catch here, so any failure from the update, environment
     * errors included, reaches the coroutine scope.
     */
    override fun updateApplication(channelId: ChannelId) {
        coroutineScope.launch {
            toolStateManager.update(channelId)
        }
    }

    override fun updateAll() {
        coroutineScope.launch {
            toolStateManager.updateAll()
        }
    }

    /**
     * join() suspends until the launch job completes, so the refresh always runs after the wizard
     * launch ends rather than alongside it.
     */
    override fun launchSetupWizard(channelId: ChannelId, toolId: ToolId) = coroutineScope.launch {
        launchTool(
            channelId = channelId,
            toolId = toolId,
            wait = true,
            runAs = RunAsMode.RunAsUser,
        ).join()
        toolStateManager.refresh(channelId)
    }

    /**
     * Both launchTool overloads return the launch manager's result directly, with no coroutine or
     * error handling added here.
     */
    override fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        wait: Boolean,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?,
    ) = toolLaunchManager.launchTool(
        channelId = channelId,
        toolId = toolId,
        wait = wait,
        runAs = runAs,
        runInSplitMode = runInSplitMode,
    )

    override fun launchTool(executable: Path, arguments: List<String>, runAsMode: RunAsMode) =
        toolLaunchManager.launchTool(
            executable,
            arguments,
            runAsMode
        )

    override fun shutdownTool(channelId: ChannelId) {
        coroutineScope.launch {
            // first() suspends until the first status map arrives. A channel missing from
            // the map reads as null, so no shutdown is requested.
            val status = toolStatusManager.getStatus().first()[channelId]

            // Any status other than RUNNING, including a missing entry, leaves the tool untouched.
            if (status == ToolStatus.RUNNING) {
                toolStatusManager.shutdown(channelId)
            }
        }
    }

    /**
     * Declared suspend rather than launched, because the caller needs the returned result.
     */
    override suspend fun canUninstall(channelId: ChannelId): UninstallResult {
        return toolStateManager.canUninstall(channelId)
    }


    override fun uninstall(channelId: ChannelId) {
        coroutineScope.launch {
            toolStateManager.uninstall(channelId)
        }
    }

    override fun cancel(channelId: ChannelId) {
        coroutineScope.launch {
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    override fun skipUpdate(channelId: ChannelId, buildNumber: String) {
        coroutineScope.launch {
            toolStateManager.skipUpdate(channelId, buildNumber)
        }
    }

    override fun updateToSkipped(channelId: ChannelId) {
        coroutineScope.launch {
            toolStateManager.updateToSkipped(channelId)
        }
    }

    override fun downgrade(channelId: ChannelId) {
        coroutineScope.launch {
            toolStateManager.downgrade(channelId)
        }
    }

    override fun revealed(toolId: ToolId) {
        coroutineScope.launch {
            toolStateManager.revealed(toolId)
        }
    }

    override fun reorderTools(fromIndex: Int, toIndex: Int) {
        coroutineScope.launch {
            toolStateManager.reorderTools(fromIndex, toIndex)
        }
    }

    override fun showLogs(channelId: ChannelId) {
        coroutineScope.launch {
            // With no installed tool for the channel, the coroutine ends without opening anything
            // or showing a message; the tool's name is needed below for the not-found snackbar.
            val tool: ToolDescription = toolStateManager.getInstalledTool(channelId).value ?: return@launch
            val logsDir = toolSettingsManager.getLogs(channelId)

            // A null logs directory means there is nothing to open, so the user is told instead.
            if (logsDir != null) {
                osIntegrationManager.openPath(logsDir)
            } else {
                snackbarManager.showSnackbar(snackbarManager.toolLogsNotFound(tool.toolName))
            }
        }
    }

    /**
     * Called only from the catch blocks above for non-fatal environment errors; the message is
     * localized with the i18n value current when this coroutine runs.
     */
    private fun notifyError(error: EnvironmentError) {
        coroutineScope.launch {
            snackbarManager.showSnackbar(
                snackbarManager.inAppNotification(
                    error.localized.localize(i18n.value)
                )
            )
        }
    }
}
