package com.jetbrains.toolbox.theme

import kotlinx.coroutines.flow.StateFlow

/**
 * Tells whether the UI is drawn dark, following the theme setting (or the system's theme).
 */
interface ThemeManager {
    fun isDarkTheme(): StateFlow<Boolean>
}
