/*
 * JNA binding to userenv.dll that builds a user's default environment block and frees it again.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/** The environment blocks of userenv.dll: a user's default variables, without this process's. */
@Suppress("FunctionName")
internal interface Win32Userenv : StdCallLibrary {
    /**
     * On success, environment receives a block that must later be passed to
     * DestroyEnvironmentBlock.
     */
    fun CreateEnvironmentBlock(environment: PointerByReference, token: WinNT.HANDLE?, inherit: Boolean): Boolean

    fun DestroyEnvironmentBlock(environment: Pointer?): Boolean

    companion object {
        /**
         * The DLL is loaded on first access to INSTANCE, not when the interface class loads.
         */
        val INSTANCE: Win32Userenv by lazy { Native.load("userenv", Win32Userenv::class.java, W32APIOptions.DEFAULT_OPTIONS) }
    }
}
