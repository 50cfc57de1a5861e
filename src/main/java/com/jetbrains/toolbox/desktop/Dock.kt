/*
 * Sets the taskbar icon and the launcher badge count for each platform; on Mac both calls do
 * nothing.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.linux.linuxSetLauncherEntryBadge
import java.awt.Taskbar
import java.awt.image.BufferedImage
import org.tinylog.kotlin.Logger

fun setAppIcon(image: BufferedImage?) {
    try {
        if (Os.isMac()) {
            return
        }
        if (!Taskbar.isTaskbarSupported()) {
            return
        }
        val taskbar = Taskbar.getTaskbar()
        // The icon is silently skipped when the taskbar does not support icons, and any thrown
        // error is only logged.
        if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) taskbar.iconImage = image
    } catch (e: Throwable) {
        Logger.error(e)
    }
}

fun setAppIconBadge(count: Long) {
    when(com.jetbrains.app.os.Os.getCurrent()) {
        Os.Linux -> linuxSetLauncherEntryBadge(count)
        Os.Mac -> {}
        Os.Windows -> {}
    }
}
