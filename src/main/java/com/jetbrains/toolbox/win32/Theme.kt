/*
 * Reports whether Windows apps use a dark theme by reading a per-user registry value, either once
 * or as a flow of changes. Both paths map the raw value through isDark.
 */
package com.jetbrains.toolbox.win32

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.tinylog.kotlin.Logger

private const val REGISTRY_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize"
private const val REGISTRY_VALUE = "AppsUseLightTheme"

/**
 * AppsUseLightTheme 0 means the light theme is off, so dark is true. A missing value, or any value
 * other than 0 or 1, counts as light. For example, 2 logs a warning and returns false.
 */
private fun isDark(value: Int?): Boolean = when (value) {
    0 -> true
    1 -> false
    null -> {
        Logger.debug { "Windows theme registry value not found, defaulting to light theme" }
        false
    }

    else -> {
        Logger.warn { "Unexpected Windows theme registry value: $value, defaulting to light theme" }
        false
    }
}

/**
 * The registry is read afresh on every call, and nothing is cached.
 */
fun getWindowsThemeIsDark(): Boolean {
        val value = Win32Integration.readRegIntValue(
            Win32Registry.Hive.HKCU,
            REGISTRY_PATH,
            REGISTRY_VALUE
        )
        return isDark(value)
}

/**
 * Each value the registry watch emits goes through the same mapping as getWindowsThemeIsDark, so both
 * always agree.
 */
fun getWindowsThemeFlow(): Flow<Boolean> = Win32Integration.watchRegIntValueAsFlow(
    Win32Registry.Hive.HKCU,
    REGISTRY_PATH,
    REGISTRY_VALUE
).map { value ->
    isDark(value)
}
