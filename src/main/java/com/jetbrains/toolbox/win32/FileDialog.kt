/*
 * Shows the native folder picker owned by the window with the given raw handle, starting at
 * initialSelection, and returns its result as a String.
 */
package com.jetbrains.toolbox.win32

import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef

fun win32ChooseDirectory(windowHandle: Long, initialSelection: String): String {
    val hwnd = WinDef.HWND(Pointer.createConstant(windowHandle))
    val selectedPath = Win32InteropLibrary.getInstance().selectFolder(hwnd, WString(initialSelection))
    return selectedPath.toString()
}
