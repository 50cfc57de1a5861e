/*
 * Reports whether the OS uses a dark theme, both as a flow and as a one-off read. Each call is
 * routed to the Windows, Mac or Linux backend.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.linux.getLinuxThemeFlow
import com.jetbrains.toolbox.linux.getLinuxThemeIsDark
import com.jetbrains.toolbox.macos.getMacosThemeFlow
import com.jetbrains.toolbox.macos.getMacosThemeIsDark
import com.jetbrains.toolbox.win32.getWindowsThemeFlow
import com.jetbrains.toolbox.win32.getWindowsThemeIsDark
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object SystemTheme {
    /**
     * The backend is picked once, when the object initializes; later updates come from the
     * platform flow.
     */
    val isDark: Flow<Boolean> =
        when (com.jetbrains.app.os.Os.getCurrent()) {
            Os.Windows -> getWindowsThemeFlow()
            Os.Mac -> getMacosThemeFlow()
            Os.Linux -> getLinuxThemeFlow()
        }

    /**
     * Reads currentIsDark on first access and caches whether it threw; the result is never
     * rechecked afterward.
     */
    val isSupported: Boolean by lazy {
        try {
            currentIsDark
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Calls the platform backend on every read, with no caching.
     */
    val currentIsDark: Boolean
        get() =
            when (com.jetbrains.app.os.Os.getCurrent()) {
                Os.Windows -> getWindowsThemeIsDark()
                Os.Mac -> getMacosThemeIsDark()
                Os.Linux -> getLinuxThemeIsDark()
            }
}
