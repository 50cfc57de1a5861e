/*
 * Assembles the program's settings page from its section view models and joins their state flows
 * into one SettingsViewState. Some sections are optional and the rest are required. Tab switches
 * are only logged to statistics, and the log-files action is passed on to the About section.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UITab
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.flow.StateFlow

/**
 * The program's own settings page: its sections, and their states joined into one.
 */
internal class LocalSettingsViewModel(
    override val about: SettingsViewModel.About?,
    override val accounts: SettingsViewModel.Accounts?,
    override val appearance: SettingsViewModel.Appearance?,
    override val tools: SettingsViewModel.Tools,
    override val proxy: SettingsViewModel.Proxy,
    override val plugins: SettingsViewModel.Plugins?,
    override val advanced: SettingsViewModel.Advanced,
    override val internal: SettingsViewModel.Internal?,
    private val statisticsManager: StatisticsManager,
) : SettingsViewModel {
    /**
     * Each absent optional section is replaced by SingleStateFlow(null), so the seven inputs stay
     * in a fixed order and the matching slot is null. For example, with no appearance section,
     * SettingsViewState.appearance is null. The About section has no slot here; the last argument
     * is always null.
     */
    override val state: StateFlow<SettingsViewState> = combineStates(
        accounts?.state ?: SingleStateFlow(null),
        appearance?.state ?: SingleStateFlow(null),
        tools.state,
        proxy.state,
        plugins?.state ?: SingleStateFlow(null),
        advanced.state,
        internal?.state ?: SingleStateFlow(null),
    ) { accounts, appearance, tools, proxy, plugins, advanced, internal ->
        SettingsViewState(trl("Settings"), accounts, appearance, tools, proxy, plugins, advanced, internal, null)
    }

    /**
     * Only records which tab was opened and how; switching tabs itself happens elsewhere.
     */
    override fun onTabSwitch(tabTo: UITab, uiGenerator: UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.OPEN
            generator = uiGenerator
            tab = tabTo
        }
    }

    override fun onShowLogFilesClick() {
        // With no About section the click does nothing.
        about?.onShowLogFilesClick()
    }
}
