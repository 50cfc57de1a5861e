/*
 * Native tray-click callback carrying screen coordinates and a showUi flag.
 */
package com.jetbrains.toolbox.win32

import com.sun.jna.Callback

fun interface Win32TrayIconCallback : Callback {
    fun callback(x: Int, y: Int, showUi: Boolean)
}
