/*
 * Activates the app or window depending on the platform. Linux requires a non-null window, Mac
 * activates the whole app, and other systems do nothing.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.linux.linuxActivateWindow
import com.jetbrains.toolbox.macos.macosActivateApp
import java.awt.Window

fun allowActivation(window: Window?) {
    if (Os.isLinux()) {
        requireNotNull(window) { "Window cannot be null for Linux activation" }
        linuxActivateWindow(window)
    } else if (Os.isMac()) {
        macosActivateApp()
    }
}
