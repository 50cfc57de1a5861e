package com.jetbrains.toolbox.linux

import java.awt.Window
import org.tinylog.kotlin.Logger

/**
 * Brings [window] to the front through the native interop library, which X11 window managers
 * honour; without that library AWT's own request is used.
 */
fun linuxActivateWindow(window: Window) {
    try {
        // Needs java.desktop's sun.awt opened to the program (--add-exports)
        val windowId = linuxWindowPtr(window)
        if (windowId != null) {
            val library = LinuxInteropLibrary.instance
            val display = library.getDisplay()
            try {
                library.bringWindowToFront(display, windowId)
                return
            } finally {
                library.closeDisplay(display)
            }
        }
    } catch (t: Throwable) {
        Logger.warn(t, "Native window activation failed")
    }
    window.toFront()
    window.requestFocus()
}
