/*
 * Shows a Windows tray icon through the native library and routes its clicks and menu selections
 * to Kotlin code. Construction registers the icon first, then adds one native menu entry per
 * Action item. Every callback is kept in a list so it stays reachable while native code may call
 * it, and close removes the icon.
 */
package com.jetbrains.toolbox.win32

import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.tray.Menu
import com.jetbrains.toolbox.desktop.tray.MenuItem
import com.jetbrains.toolbox.desktop.tray.calcTrayWidgetShowLocation
import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.WString

class Win32TrayIcon(
    val tooltip: String?,
    val onClick: (Point, Boolean) -> Unit,
    val menu: Menu = Menu(listOf())
) : AutoCloseable {

    // Keeps strong references to the callbacks handed to native code
    private val callbacks = mutableListOf<Callback>(Win32TrayIconCallback { x, y, showUi ->
        val point = if (x == 0 && y == 0) {
            fallBackLocation
        } else {
            Point(x, y)
        }
        onClick(point, showUi)
    })

    val nativePointer: Pointer = Win32InteropLibrary.instance.showTrayIcon(callbacks.first() as Win32TrayIconCallback)

    init {
        for (item in menu.items) {
            when (item) {
                is MenuItem.Action -> {
                    val action = Win32TrayIconMenuAction { item.perform() }
                    callbacks.add(action)
                    Win32InteropLibrary.instance.addTrayMenuItem(nativePointer, WString(item.title), action)
                }
            }
        }
    }

    private val fallBackLocation: Point get() = calcTrayWidgetShowLocation() ?: Point.zero

    override fun close() {
        Win32InteropLibrary.instance.removeTrayIcon(nativePointer)
    }
}
