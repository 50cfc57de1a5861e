/*
 * Backs the settings and actions panel of one installed tool. The private constructor means
 * instances come only from create, which suspends until the screen's state flow is built from tool
 * state, settings, enterprise settings and the environment descriptor. Setter callbacks return at
 * once and queue writes to toolSettingsManager through save, one after another. Update, cancel,
 * skip and reset launch single calls in coroutineScope. VM options and log helpers suspend on
 * Dispatchers.IO and report a missing file through a snackbar.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogViewModel
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds channelId already wrapped as ChannelId, and the state flow already built, so every member
 * refers to the same channel and the same state.
 */
class InstalledToolMetaViewModelImpl private constructor(
    private val channelId: ChannelId,
    override val state: StateFlow<InstalledToolMetaViewState?>,
    private val toolStateManager: ToolStateManager,
    private val toolProcessManager: ToolProcessManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val i18n: StateFlow<I18n>,
    private val coroutineScope: CoroutineScope,
) : InstalledToolMetaViewModel {

    companion object {
        /**
         * Suspends until createState returns. The raw string goes to createState and the wrapped
         * ChannelId goes to the instance, so both must name the same channel.
         */
        suspend fun create(
            channelId: String,
            toolStateManager: ToolStateManager,
            toolProcessManager: ToolProcessManager,
            toolSettingsManager: ToolSettingsManager,
            enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
            environmentDescriptorManager: EnvironmentDescriptorManager,
            osIntegrationManager: OSIntegrationManager,
            snackbarManager: SnackbarManager,
            toolInstallationDialog: ToolInstallationDialog,
            advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
            i18n: StateFlow<I18n>,
            coroutineScope: CoroutineScope,
        ): InstalledToolMetaViewModel {
            return InstalledToolMetaViewModelImpl(
                channelId = ChannelId(channelId),
                state = createState(
                    channelId,
                    toolStateManager,
                    toolSettingsManager,
                    enterpriseToolboxSettingsProvider,
                    i18n,
                    environmentDescriptorManager,
                    advancedIDEDirectoryManagementEnabledFlow,
                ),
                toolStateManager = toolStateManager,
                toolProcessManager = toolProcessManager,
                toolSettingsManager = toolSettingsManager,
                environmentDescriptorManager = environmentDescriptorManager,
                osIntegrationManager = osIntegrationManager,
                snackbarManager = snackbarManager,
                toolInstallationDialog = toolInstallationDialog,
                i18n = i18n,
                coroutineScope = coroutineScope,
            )
        }

        /**
         * stateFlowFor runs inside coroutineScope, so this call returns only after that block and
         * any child coroutine started in its scope have completed.
         */
        private suspend fun createState(
            channelId: String,
            toolStateManager: ToolStateManager,
            toolSettingsManager: ToolSettingsManager,
            enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
            i18n: StateFlow<I18n>,
            environmentDescriptorManager: EnvironmentDescriptorManager,
            advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
        ): StateFlow<InstalledToolMetaViewState?> = coroutineScope {
            stateFlowFor(
                environmentDescriptorManager,
                i18n,
                advancedIDEDirectoryManagementEnabledFlow,
                toolStateManager,
                channelId,
                toolSettingsManager,
                enterpriseToolboxSettingsProvider,
            )
        }
    }

    // The last save asked; the next one waits for it, so saves reach the settings in the order
    // they were asked (a launch alone does not keep it) and the last value typed is the one kept.
    private var lastSave: Job? = null

    /**
     * Reads lastSave before replacing it, so each new job waits on the one asked just before it.
     * For calls A, B and C, B joins A and C joins B. join waits for the earlier job to finish
     * whatever its outcome, so a failed or cancelled write does not stop the writes queued after
     * it.
     */
    private fun save(block: suspend () -> Unit) {
        val previous = lastSave
        lastSave = coroutineScope.launch {
            previous?.join()
            block()
        }
    }

    /**
     * Like the other setters, this returns at once. The write runs later in coroutineScope, after
     * the writes asked before it, so failures surface there and not to the caller.
     */
    override fun onInstallUpdatesAutomatically(value: Boolean) {
        save {
            toolSettingsManager.setAutoUpdate(channelId, value)
        }
    }

    override fun onSelectedUpdateToOption(value: Int) {
        save {
            toolSettingsManager.setUpdateToOption(channelId, value)
        }
    }

    /**
     * The nullable value goes to setCustomName unchanged.
     */
    override fun onCustomNameChanged(value: String?) {
        save {
            toolSettingsManager.setCustomName(channelId, value)
        }
    }

    override fun onRunAsAdministratorValueChanged(value: Boolean) {
        save {
            toolSettingsManager.setRunAsAdministrator(channelId, value)
        }
    }

    override fun onRunInSplitModeValueChanged(value: Boolean) {
        save {
            toolSettingsManager.setRunInSplitMode(channelId, value)
        }
    }

    override fun onShellScriptNameChanged(value: String) {
        save {
            toolSettingsManager.setShellLauncherName(channelId, value)
        }
    }

    /**
     * Rebuilds ideDirectories from dataLocation and then takes the same path as
     * onIntellijSettingsChanged. useDefaultVmOptions and xmx are written again with the values
     * carried in value.
     */
    override fun onDataLocationChanged(value: InstalledToolSettingsViewState.IntelliJSettings) {
        onIntellijSettingsChanged(
            value.copy(
                ideDirectories = value.dataLocation.toIDEDirectories()
            )
        )
    }

    /**
     * All three IntelliJ fields are written together in one call, so a caller changing only one of
     * them must pass the current values of the other two.
     */
    override fun onIntellijSettingsChanged(value: InstalledToolSettingsViewState.IntelliJSettings) {
        save {
            toolSettingsManager.setIntelliJSettings(
                channelId = channelId,
                useDefaultVmOptions = value.useDefaultVmOptions,
                xmx = value.xmx,
                ideDirectories = value.ideDirectories,
            )
        }
    }

    override fun onKeepUsingVersionToggle(value: Boolean) {
        save {
            toolSettingsManager.setKeepUsingVersionToggle(channelId, value)
        }
    }

    /**
     * The caller suspends until editVmOptions returns on the IO dispatcher. A handled error ends
     * as a snackbar, not an exception.
     */
    override suspend fun openVmOptions() {
        withContext(Dispatchers.IO) {
            try {
                toolSettingsManager.editVmOptions(channelId)
            } catch (error: Throwable) {
                // Only non-fatal VM options errors are shown to the user; everything else propagates
                if (error !is ToolSettingsManager.Companion.VMOptionsError) {
                    throw error
                } else if (error.isFatal()) {
                    throw error
                } else {
                    // A VMOptionsError that is neither of these two cases matches no branch, so
                    // nothing is shown and nothing is thrown.
                    when (error) {
                        is ToolSettingsManager.Companion.VMOptionsError.VMOptionsFileNotFound -> {
                            // This case carries the path that was looked up, so the message names
                            // it.
                            snackbarManager.showSnackbar(
                                snackbarManager.inAppNotification(
                                    i18n.value.tr("File {{path}} doesn't exist", "path" to error.path.toString())
                                )
                            )
                        }

                        is ToolSettingsManager.Companion.VMOptionsError.VMOptionsMissing -> {
                            // This case has no path, so the message stays generic.
                            snackbarManager.showSnackbar(
                                snackbarManager.inAppNotification(i18n.value.tr("VMOptions file not found"))
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Launched directly rather than through save, so it is not ordered against setter writes still
     * pending in lastSave.
     */
    override fun resetAllSettings() {
        coroutineScope.launch {
            toolSettingsManager.resetSettings(channelId)
        }
    }

    override fun update() {
        coroutineScope.launch {
            // The result of canUpdate goes to the dialog, and update runs only when showDialog
            // returns true.
            if (toolInstallationDialog.showDialog(toolStateManager.canUpdate(channelId))) {
                toolStateManager.update(channelId)
            }
        }
    }

    override fun cancelUpdate() {
        coroutineScope.launch {
            // Cancellation is launched without waiting on any update job started by update.
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    override fun skipUpdate() {
        // The build number comes from the current state value at the moment of the call. If any
        // link in the chain is null, for example no state yet or no update listed in the footer,
        // the method returns and nothing is launched.
        val buildNumber = state.value?.footer?.whatsNewInTool?.update?.distributionId?.buildNumber ?: return
        coroutineScope.launch {
            toolStateManager.skipUpdate(channelId, buildNumber)
        }
    }

    override fun uninstall(
        channelId: String,
        uiCoroutineScope: CoroutineScope,
    ): UninstallToolDialogViewModel {
        // Uses the channelId parameter, not the field, and ties the dialog to uiCoroutineScope
        // rather than this view model's scope.
        return UninstallToolDialogViewModelImpl(ChannelId(channelId), toolStateManager, toolProcessManager, uiCoroutineScope)
    }

    /**
     * The environment's tools setting decides whether log helpers may touch log files at all.
     */
    private suspend fun isLogCollectionAllowed(): Boolean = environmentDescriptorManager.withEnvironmentDescriptor {
        it.tools.allowLogCollection
    }

    /**
     * Returns false without checking for logs when collection is not allowed, so a disabled policy
     * and absent logs look the same to the caller.
     */
    override suspend fun logFileExists(): Boolean {
        return withContext(Dispatchers.IO) {
            if (isLogCollectionAllowed()) {
                toolSettingsManager.logsExist(channelId)
            } else {
                false
            }
        }
    }

    /**
     * There are three outcomes: collection not allowed does nothing, logs found opens their path,
     * and null logs shows a snackbar with the tool title. When state is still null, that snackbar
     * is skipped as well.
     */
    override suspend fun showLogFiles() {
        withContext(Dispatchers.IO) {
            if (isLogCollectionAllowed()) {
                val logs = toolSettingsManager.getLogs(channelId)
                if (logs != null) {
                    osIntegrationManager.openPath(logs)
                } else {
                    state.value?.let {
                        snackbarManager.showSnackbar(snackbarManager.toolLogsNotFound(it.title))
                    }
                }
            }
        }
    }
}
