/*
 * Opens the native directory chooser for the current OS and returns its result. Windows takes the
 * raw window handle, while Linux and Mac take the AWT parent window.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.linux.linuxChooseDirectory
import com.jetbrains.toolbox.macos.macChooseDirectory
import com.jetbrains.toolbox.win32.win32ChooseDirectory
import java.awt.Window

fun chooseDirectory(parentWindow: Window, windowHandle: Long, initialSelection: String): String {
    return when (com.jetbrains.app.os.Os.getCurrent()) {
        Os.Windows -> win32ChooseDirectory(windowHandle, initialSelection)
        Os.Linux -> linuxChooseDirectory(parentWindow, initialSelection)
        Os.Mac -> macChooseDirectory(parentWindow, initialSelection)
    }
}
