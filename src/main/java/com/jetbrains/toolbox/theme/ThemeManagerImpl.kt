/*
 * Works out whether the UI should be dark and publishes the answer as a state flow. On
 * construction it first rewrites a System theme setting to Dark when the platform cannot report
 * its theme. It then sets the flag from the stored setting and starts collecting settings changes
 * in the given scope. Dark and Light set the flag directly and stop any system watcher. System
 * starts a job that mirrors the platform's dark state.
 */
package com.jetbrains.toolbox.theme

import com.jetbrains.toolbox.desktop.SystemTheme
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Theme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ThemeManagerImpl(
    private val settingsManager: SettingsManager,
    private val coroutineScope: CoroutineScope
) : ThemeManager {

    /**
     * Starts as false but is overwritten in init before the constructor returns, so readers never
     * see the placeholder.
     */
    private val _isDarkTheme = MutableStateFlow(false)
    /**
     * Set only while the System theme is followed; start and stop both cancel it, so this class
     * runs at most one watcher.
     */
    private var systemThemeJob: Job? = null

    override fun isDarkTheme(): StateFlow<Boolean> = _isDarkTheme.asStateFlow()

    init {
        // Validate theme setting for current system
        settingsManager.updateSettings { currentSettings ->
            val currentTheme = currentSettings.ui.theme
            // For example, stored System on an unsupported platform becomes Dark, while Light
            // stays Light.
            val validTheme = if (currentTheme == Theme.System && !SystemTheme.isSupported) {
                Theme.Dark // Fallback to Dark for unsupported systems
            } else {
                currentTheme
            }

            currentSettings.copy(
                ui = currentSettings.ui.copy(theme = validTheme)
            )
        }

        // Set initial theme state synchronously
        val initialTheme = when (settingsManager.settings.value.ui.theme) {
            // This reads the platform state once; later platform changes arrive through the
            // monitoring job.
            Theme.System -> SystemTheme.currentIsDark
            Theme.Dark -> true
            Theme.Light -> false
        }
        _isDarkTheme.value = initialTheme

        // Start observing settings changes asynchronously
        coroutineScope.launch {
            // Any change to the settings triggers this, so editing an unrelated setting while in
            // System mode restarts the watcher.
            settingsManager.settings
                .collect { settings ->
                    when (settings.ui.theme) {
                        Theme.Dark -> {
                            stopSystemThemeMonitoring()
                            _isDarkTheme.value = true
                        }

                        Theme.Light -> {
                            stopSystemThemeMonitoring()
                            _isDarkTheme.value = false
                        }

                        Theme.System -> {
                            startSystemThemeMonitoring()
                        }
                    }
                }
        }
    }

    private fun startSystemThemeMonitoring() {
        // Stop existing monitoring
        systemThemeJob?.cancel()

        systemThemeJob = SystemTheme.isDark
            .onEach { isDark ->
                // Only update if we're still in system theme mode
                if (settingsManager.settings.value.ui.theme == Theme.System) {
                    _isDarkTheme.value = isDark
                }
            }
            .catch { e ->
                Logger.warn(e, "Error in system theme monitoring: ${e.message}")
                // Default to dark on error
                _isDarkTheme.value = true
            }
            .launchIn(coroutineScope)
    }

    /**
     * Clearing the reference lets the next start tell that no watcher is running.
     */
    private fun stopSystemThemeMonitoring() {
        systemThemeJob?.cancel()
        systemThemeJob = null
    }
}
