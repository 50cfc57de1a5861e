/*
 * Drives the appearance settings screen. One combined state flow merges the persisted settings,
 * the set of policy-locked settings and the region held by intellijPreferenceManager into a single
 * Appearance view state. Each UI callback writes one field: most go through
 * settingsManager.updateSettings with nested copies, while region goes to
 * intellijPreferenceManager instead. Language and region changes are logged to statistics before
 * they are applied. Each time the window is shown, the region is re-read.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.window.WindowState
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.desktop.SystemTheme
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.HotkeySeparator
import com.jetbrains.toolbox.desktop.hotkeys.format
import com.jetbrains.toolbox.desktop.hotkeys.fromString
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.ui.ZoomScales
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * lockedSettingsProvider, coroutineScope and windowManager are used only during construction and
 * are not kept as properties.
 */
class LocalAppearanceSettingsViewModel(
    private val intellijPreferenceManager: IntellijPreferenceManager,
    private val settingsManager: SettingsManager,
    lockedSettingsProvider: LockedSettingsProvider,
    private val statisticsManager: StatisticsManager,
    private val os: Os,
    coroutineScope: CoroutineScope,
    windowManager: WindowManager,
) : SettingsViewModel.Appearance {

    init {
        // Runs until coroutineScope is cancelled. Only emissions of the shown state trigger a
        // refresh; hiding the window does nothing.
        coroutineScope.launch {
            windowManager
                .windowState
                .filter { it == WindowState.Shown }
                .collect {
                    // Re-read the region every time the window is shown, it may have been changed elsewhere.
                    intellijPreferenceManager.refreshRegion()
                }

        }
    }

    /**
     * Built once at construction, in the order Light, System, Dark. System is listed only when
     * SystemTheme.isSupported is true.
     */
    private val availableThemes = listOfNotNull(
        Theme.Light,
        if (SystemTheme.isSupported) Theme.System else null,
        Theme.Dark
    )

    /**
     * Whenever any of the three sources emits, the lambda builds a new Appearance from their
     * latest values. Arguments are positional, so their order must match the
     * SettingsViewState.Appearance constructor. On every OS except Windows the start menu shortcut
     * is passed as null. Each LockableValue pairs a setting with whether its LockedSetting appears
     * in lockedSettings. The hotkey is stored as a string and parsed here with Hotkey.fromString.
     */
    override val state: StateFlow<SettingsViewState.Appearance> =
        combineStates(
            settingsManager.settings,
            lockedSettingsProvider.lockedSettings,
            intellijPreferenceManager.region
        ) { settings, lockedSettings, region ->
            SettingsViewState.Appearance(
                settings.update.filter.quality,
                settings.supportedLanguages,
                settings.ui.language,
                region,
                availableThemes,
                settings.ui.theme,
                settings.autostart,
                if (os == Os.Windows) settings.startMenuShortcut else null,
                LockableValue(
                    settings.update.installAutomatically,
                    lockedSettings.contains(LockedSetting.InstallUpdatesAutomatically)
                ),
                LockableValue(
                    settings.statistics.enabled,
                    lockedSettings.contains(LockedSetting.SendStatistics)
                ),
                Hotkey.fromString(settings.ui.hotkey),
                settings.ui.backgroundEffects,
                ZoomScales.availableScales,
                settings.ui.scale
            )
        }

    /**
     * Logs before writing. The language is sent as its toString() text, while region is sent as
     * the enum value. The generator is always MOUSE, whatever input caused the call.
     */
    override fun onLanguageChange(value: UILanguage) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = UIAction.CHANGE_LANGUAGE
            generator = UIGenerator.MOUSE
            language = value.toString()
        }

        // The nested copy replaces only ui.language and keeps every other ui field and top-level
        // setting unchanged.
        settingsManager.updateSettings {
            it.copy(
                ui = it.ui.copy(language = value)
            )
        }
    }

    override fun onRegionChange(value: UIRegion) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = UIAction.CHANGE_REGION
            generator = UIGenerator.MOUSE
            region = value
        }

        // Region is not written to settingsManager. It goes to intellijPreferenceManager, whose
        // region flow feeds state and is refreshed whenever the window is shown.
        intellijPreferenceManager.updateRegion(value)
    }

    /**
     * Unlike language and region, the theme and the handlers below write their settings without
     * logging a statistics event.
     */
    override fun onThemeChange(value: Theme) {
        settingsManager.updateSettings {
            it.copy(
                ui = it.ui.copy(theme = value)
            )
        }
    }

    override fun onBackgroundEffectsChange(backgroundEffects: BackgroundEffects) {
        settingsManager.updateSettings {
            it.copy(
                ui = it.ui.copy(backgroundEffects = backgroundEffects)
            )
        }
    }

    override fun onAutostartChange(value: Boolean) {
        settingsManager.updateSettings { it.copy(autostart = value) }
    }

    override fun onStartMenuShortcutChange(value: Boolean) {
        settingsManager.updateSettings { it.copy(startMenuShortcut = value) }
    }

    /**
     * The lock state exposed in state is not checked here, so this method writes the value whether
     * or not InstallUpdatesAutomatically is in lockedSettings.
     */
    override fun onUpdateAppAutomaticallyChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(
                update = it.update.copy(installAutomatically = value)
            )
        }
    }

    /**
     * As with the update flag, the SendStatistics lock is not checked here before enabled is
     * written.
     */
    override fun onAnonymousStatisticsChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(
                statistics = it.statistics.copy(enabled = value)
            )
        }
    }

    override fun onHotkeyValueChanged(value: Hotkey?) {
        // The hotkey is saved as a Plus-separated string via Hotkey.format, the text form that
        // state later parses back with Hotkey.fromString. A null value is passed straight to
        // format.
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(hotkey = Hotkey.format(value, HotkeySeparator.Plus))) }
    }

    override fun onScaleChange(scale: Float) {
        // The value is stored as given, with no check against ZoomScales.availableScales, which
        // state offers as the choices.
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(scale = scale)) }
    }
}
