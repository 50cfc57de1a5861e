/*
 * Binds the Windows process-status library through JNA and exposes one call that fills an array
 * with running process IDs. The shared instance is resolved once when the companion is first used;
 * off Windows, or when loading fails, a stub that always returns false takes its place, so callers
 * must treat false as "no data".
 */
package com.jetbrains.toolbox.platform.os.win.interop

import com.jetbrains.app.os.Os
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import org.tinylog.kotlin.Logger

interface Win32Psapi : Library {

    /**
     * Follows the native signature: size is the array length in bytes, and bytesNeeded receives
     * the number of bytes actually written.
     */
    fun EnumProcesses(processIds: IntArray, size: Int, bytesNeeded: IntByReference): Boolean

    companion object {
        val INSTANCE: Win32Psapi =
            if (Os.isWindows()) {
                try {
                    Native.load("Psapi", Win32Psapi::class.java)
                } catch (ule: UnsatisfiedLinkError) {
                    Logger.warn(ule, "Unable to load Psapi.dll, skipping any process-related functionality")
                    createStub()
                }
            } else {
                Logger.error("Should be called only on Windows")
                createStub()
            }

        // No-op implementation used when Psapi.dll is unavailable
        private fun createStub() = object : Win32Psapi {
            override fun EnumProcesses(processIds: IntArray, size: Int, bytesNeeded: IntByReference): Boolean = false
        }
    }
}
