package com.jetbrains.toolbox.macos

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.platform.os.mac.interop.ID
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** The program's native helper library on macOS: menu bar icon, main thread, window order. */
interface MacosInteropLibrary : Library {
    companion object {
        /** Loaded on first use; throws on other systems. */
        val instance: MacosInteropLibrary by lazy {
            require(Os.isMac()) { "Not macOS" }
            Native.load("jetbrains-toolbox-interop", MacosInteropLibrary::class.java)
        }

        @JvmName("instanceOf")
        fun getInstance(): MacosInteropLibrary = instance
    }

    fun showTrayIcon(callback: MacOsTrayIconCallback): Pointer

    fun hideTrayIcon()

    fun insertMenuItem(trayIcon: Pointer, title: String, action: MacOsTrayIconMenuAction)

    fun withMenubarIconLocation(trayIcon: Pointer, callback: MacOsMenubarIconLocationCallback)

    fun queueOnMainThread(callback: Callback)

    fun orderFrontRegardless(window: ID)

    fun installClickOutsideMonitor(window: ID, callback: ClickOutsideCallback): Pointer?

    fun removeClickOutsideMonitor(monitor: Pointer)

    /** Shows or hides the program's Dock icon (its activation policy). */
    fun setDockIconVisible(visible: Boolean)
}

/** A click on the menu bar icon, at screen coordinates; secondary for the right button. */
fun interface MacOsTrayIconCallback : Callback {
    fun callback(x: Double, y: Double, isSecondary: Boolean)
}

fun interface MacOsTrayIconMenuAction : Callback {
    fun callback()
}

/** The menu bar icon's screen coordinates. */
fun interface MacOsMenubarIconLocationCallback : Callback {
    fun callback(x: Double, y: Double)
}

/** A click outside the watched window. */
fun interface ClickOutsideCallback : Callback {
    fun callback()
}
