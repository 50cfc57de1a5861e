/*
 * Parameterless native callback that Win32TrayIcon binds to a menu item's perform.
 */
package com.jetbrains.toolbox.win32

import com.sun.jna.Callback

fun interface Win32TrayIconMenuAction : Callback {
    fun callback()
}
