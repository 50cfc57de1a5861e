/*
 * JNA binding to the native jetbrains-toolbox-interop library, loaded lazily on first access to
 * instance.
 */
package com.jetbrains.toolbox.linux

import com.jetbrains.app.os.Os
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

interface LinuxInteropLibrary : Library {
    fun getDisplay(): Pointer
    fun closeDisplay(display: Pointer)
    fun setWindowProperties(window: Pointer, id: Long)
    fun bringWindowToFront(window: Pointer, id: Long)

    companion object {
        // Accessing this on a non-Linux OS throws IllegalArgumentException before any native load.
        val instance: LinuxInteropLibrary by lazy {
            require(Os.isLinux()) { "Not Linux" }
            Native.load("jetbrains-toolbox-interop", LinuxInteropLibrary::class.java)
        }
    }
}
