/*
 * Sends a desktop notification through the platform's own call, chosen by the current OS; only the
 * Linux call takes an icon, which is passed as an empty path when none is given.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.linux.linuxShowNotification
import com.jetbrains.toolbox.macos.macosShowNotification
import com.jetbrains.toolbox.win32.win32ShowNotification

fun showSystemNotification(title: String, message: String, icon: String? = null) {
    when (com.jetbrains.app.os.Os.getCurrent()) {
        Os.Linux -> {
            // Without an icon the notification server shows its own. Other platforms ignore it.
            val actualIconPath = icon ?: ""
            linuxShowNotification(title, message, actualIconPath)
        }
        Os.Windows -> win32ShowNotification(title, message)
        Os.Mac -> macosShowNotification(title, message)
    }
}
