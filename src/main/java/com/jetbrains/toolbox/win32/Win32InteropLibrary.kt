/*
 * Loads a native Windows interop library through JNA and exposes its tray-icon, notification,
 * folder-picker and main-thread queueing functions. The tray functions share an opaque Pointer
 * returned by showTrayIcon; the other tray calls take that Pointer, and removeTrayIcon releases
 * it.
 */
package com.jetbrains.toolbox.win32

import com.jetbrains.app.os.Os
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.win32.W32APIOptions

interface Win32InteropLibrary : Library {

    companion object {
        /**
         * Loaded on first access only; on other systems require throws, and since lazy caches no
         * failure, each later access retries.
         */
        val instance: Win32InteropLibrary by lazy {
            require(Os.isWindows()) { "Not Windows" }
            Native.load("jetbrains-toolbox-interop", Win32InteropLibrary::class.java, W32APIOptions.UNICODE_OPTIONS)
        }

        /**
         * Publishes the lazy instance to Java callers as instanceOf.
         */
        @JvmName("instanceOf")
        fun getInstance(): Win32InteropLibrary = instance
    }

    fun showTrayIcon(callback: Win32TrayIconCallback): Pointer

    fun removeTrayIcon(trayIcon: Pointer)

    fun withTrayIconLocation(trayIcon: Pointer, callback: Win32TrayIconLocationCallback)

    fun addTrayMenuItem(trayIcon: Pointer, title: WString, action: Win32TrayIconMenuAction)

    fun queueOnMainThread(callback: Callback)

    fun showNotification(title: WString, text: WString)

    fun selectFolder(owner: HWND, title: WString): WString
}
