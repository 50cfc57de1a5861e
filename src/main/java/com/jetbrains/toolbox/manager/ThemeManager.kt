/*
 * Reports dark-theme state as a flow, together with a native theme callback and a system-theme
 * support check.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.interop.ThemeCallback
import kotlinx.coroutines.flow.StateFlow

interface ThemeManager {

    val nativeThemeCallback: ThemeCallback
    val isDarkTheme: StateFlow<Boolean>
    fun isSystemThemeSupported(): Boolean
}
