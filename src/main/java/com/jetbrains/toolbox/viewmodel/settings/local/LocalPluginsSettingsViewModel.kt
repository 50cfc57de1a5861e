/*
 * Builds the plugin auto-update switch from two flows, the current settings and the set of locked
 * settings, so its state is rebuilt whenever either one changes; a change from the UI goes back
 * through the settings manager.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Whether the plugins update themselves; the organisation may lock the choice.
 */
class LocalPluginsSettingsViewModel(
    private val coroutineScope: CoroutineScope,
    private val settingsManager: SettingsManager,
    lockedSettingsProvider: LockedSettingsProvider,
) : SettingsViewModel.Plugins {

    /**
     * The lock flag comes only from UpdateToolboxPluginsAutomatically being in the locked set; the
     * value itself is always the stored one.
     */
    override val state: StateFlow<SettingsViewState.Plugins> =
        combineStates(settingsManager.settings, lockedSettingsProvider.lockedSettings) { settings, lockedSettings ->
            SettingsViewState.Plugins(
                LockableValue(settings.plugins.autoUpdater, lockedSettings.contains(LockedSetting.UpdateToolboxPluginsAutomatically))
            )
        }

    override fun onAutoUpdaterChange(enabled: Boolean) {
        // The write is launched in the injected scope, so the caller returns at once; the state
        // follows once settingsManager.settings emits.
        coroutineScope.launch {
            // Only plugins.autoUpdater is replaced; every other field of the settings passed in is
            // kept as it is.
            settingsManager.updateSettings { it.copy(plugins = it.plugins.copy(autoUpdater = enabled)) }
        }
    }
}
