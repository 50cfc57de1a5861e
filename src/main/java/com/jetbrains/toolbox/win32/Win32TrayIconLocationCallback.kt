/*
 * Native callback receiving the tray icon's screen coordinates from withTrayIconLocation.
 */
package com.jetbrains.toolbox.win32

import com.sun.jna.Callback

fun interface Win32TrayIconLocationCallback : Callback {
    fun callback(x: Int, y: Int)
}
