/*
 * Declares the JNA binding to the native interop library, which handles shortcut files, connection
 * checks, Explorer selection and Visual Studio enumeration. One shared instance is created when
 * the companion is first initialised. Off Windows that creation throws. If the library cannot be
 * loaded, a fallback is used whose methods report failure instead of calling native code.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.app.os.Os
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.WString
import com.sun.jna.win32.W32APIOptions

@Suppress("FunctionName")
internal interface NativeInteropWin32 : Library {
    fun createLnkFile(
        targetPath: WString, arguments: WString, description: WString?, lnkPath: WString
    ): Boolean

    fun readLnkFile(lnkPath: WString): LnkInfo

    fun freeLnkInfo(lnkInfo: LnkInfo)

    fun isUnrestrictedConnection(): Boolean

    fun openExplorerAndSelect(path: WString): Boolean

    fun enumerateVisualStudio2017PlusInstances(
        callback: VisualStudio2017InstanceCallback
    ): Boolean

    companion object {
        /**
         * Created eagerly in the companion's initialiser, so the exception thrown off Windows
         * reaches the first caller wrapped in ExceptionInInitializerError.
         */
        private val instance: NativeInteropWin32 = createInstance()

        fun getInstance(): NativeInteropWin32 = instance

        private fun createInstance(): NativeInteropWin32 {
            if (!Os.isWindows()) {
                throw IllegalArgumentException("Not Windows")
            }

            return try {
                // UNICODE_OPTIONS binds the wide-character forms; catching Throwable also covers
                // an UnsatisfiedLinkError when the library is missing.
                Native.load(
                    "jetbrains-toolbox-interop", NativeInteropWin32::class.java,
                    W32APIOptions.UNICODE_OPTIONS
                )
            } catch (e: Throwable) {
                fallbackInstance()
            }
        }
    }
}

/**
 * Boolean methods return false and freeLnkInfo does nothing, but readLnkFile throws
 * UnsupportedOperationException, so callers must handle that case on their own.
 */
private fun fallbackInstance() = @Suppress("unused") object : NativeInteropWin32 {
    override fun createLnkFile(
        targetPath: WString, arguments: WString, description: WString?, lnkPath: WString
    ): Boolean {
        return false
    }

    override fun readLnkFile(lnkPath: WString): LnkInfo {
        throw UnsupportedOperationException()
    }

    override fun freeLnkInfo(lnkInfo: LnkInfo) {
    }

    override fun isUnrestrictedConnection(): Boolean {
        return false
    }

    override fun openExplorerAndSelect(path: WString): Boolean {
        return false
    }

    override fun enumerateVisualStudio2017PlusInstances(callback: VisualStudio2017InstanceCallback): Boolean {
        return false
    }
}
