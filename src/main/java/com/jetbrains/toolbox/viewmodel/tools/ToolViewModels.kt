package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsUiState
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolUiState
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * The page of a tool that can be installed, with its versions.
 */
interface AvailableToolMetaViewModel {
    val toolVersionsViewModel: ToolVersionsViewModel
    val state: StateFlow<AvailableToolMetaViewState>
    val isRemote: Boolean
    fun install(distributionId: DistributionId)
    fun cancelInstallation(channelId: ChannelId)

    /**
     * Records that the user has seen the page.
     */
    fun explored()
}

/**
 * The versions of a tool the feed offers, to install one of them.
 */
interface ToolVersionsViewModel {
    val state: StateFlow<ToolVersionsUiState>
    val isRemote: Boolean
    fun install(distributionId: DistributionId, toolName: String, isUnmanaged: Boolean)
    fun cancel(channelId: ChannelId)
}

interface WhatsNewInAvailableToolViewModel {
    val state: StateFlow<WhatsNewInAvailableToolUiState?>
    fun install()
    fun cancelInstallation(channelId: ChannelId)
}

interface WhatsNewInInstalledToolViewModel {
    val state: StateFlow<WhatsNewInInstalledToolUiState?>
    fun update()
    fun cancelUpdate()
    fun skipUpdate()
}

/**
 * An installed tool's settings page.
 */
interface InstalledToolMetaViewModel {
    val state: StateFlow<InstalledToolMetaViewState?>
    fun onInstallUpdatesAutomatically(value: Boolean)
    fun onSelectedUpdateToOption(value: Int)
    fun onCustomNameChanged(value: String?)
    fun onRunAsAdministratorValueChanged(value: Boolean)
    fun onRunInSplitModeValueChanged(value: Boolean)
    fun onShellScriptNameChanged(value: String)
    fun onDataLocationChanged(value: InstalledToolSettingsViewState.IntelliJSettings)
    fun onIntellijSettingsChanged(value: InstalledToolSettingsViewState.IntelliJSettings)
    fun onKeepUsingVersionToggle(value: Boolean)
    suspend fun openVmOptions()
    fun resetAllSettings()
    fun update()
    fun cancelUpdate()
    fun skipUpdate()
    fun uninstall(channelId: String, uiCoroutineScope: CoroutineScope): UninstallToolDialogViewModel
    suspend fun logFileExists(): Boolean
    suspend fun showLogFiles()
}

/**
 * The footer of the main window's tools page, e.g. the agreement still to be accepted.
 */
interface MainFooterViewModel {
    val state: StateFlow<MainFooterUiState>
    fun showEuaAndAwaitAcceptance()
    fun cancel()
}

sealed interface MainFooterUiState {
    data object Idle : MainFooterUiState

    /**
     * A tool waits for the user to accept its licence agreement before it installs.
     */
    data class AwaitingEua(val toolName: String) : MainFooterUiState
}
