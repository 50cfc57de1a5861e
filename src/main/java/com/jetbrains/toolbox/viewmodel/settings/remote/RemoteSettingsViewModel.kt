package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UITab
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.flow.StateFlow

/**
 * A remote environment's settings page: the agent serves its tools settings only, so the state holds the tools
 * section and no other; [proxy] and [advanced] are never read while their sections are absent.
 */
class RemoteSettingsViewModel(
    override val tools: SettingsViewModel.Tools,
    private val showLogFiles: () -> Unit,
) : SettingsViewModel {
    override val state: StateFlow<SettingsViewState> =
        tools.state.mapState { SettingsViewState(trl("Settings"), null, null, it, null, null, null, null, null) }
    override val about: SettingsViewModel.About? = null
    override val accounts: SettingsViewModel.Accounts? = null
    override val appearance: SettingsViewModel.Appearance? = null
    override val proxy: SettingsViewModel.Proxy get() = error("The agent serves no proxy settings")
    override val plugins: SettingsViewModel.Plugins? = null
    override val advanced: SettingsViewModel.Advanced get() = error("The agent serves no advanced settings")
    override val internal: SettingsViewModel.Internal? = null

    override fun onTabSwitch(tabTo: UITab, uiGenerator: UIGenerator) = Unit

    override fun onShowLogFilesClick() = showLogFiles()
}
