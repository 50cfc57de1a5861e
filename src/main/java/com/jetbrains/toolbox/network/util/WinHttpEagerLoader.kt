/*
 * Loads winhttp.dll into JNA by its absolute System32 path. A lock-free flag check skips calls
 * after a successful load, and a lock serializes the folder lookup, file checks and load.
 */
package com.jetbrains.toolbox.network.util

import com.github.markusbernhardt.proxy.jna.win.WinHttp
import com.jetbrains.toolbox.getKnownFolderPathOrNull
import com.sun.jna.Native
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.win32.W32APIOptions
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile

object WinHttpEagerLoader {
    /**
     * Set only after Native.load returns, so any thrown check leaves it false and a later call
     * tries again.
     */
    private val isLoaded = AtomicBoolean(false)

    /** Loads winhttp.dll by its absolute path in System32. */
    fun preloadOnce() {
        if (isLoaded.get()) return
        synchronized(this) {
            // Throws IllegalStateException when System32 cannot be resolved.
            val system32 =
                getKnownFolderPathOrNull(KnownFolders.FOLDERID_System)
                    ?: error("Failed to resolve System32")

            val winhttp = Path.of(system32, "winhttp.dll")
            check(winhttp.exists()) { "${winhttp.absolutePathString()} not found" }
            check(winhttp.isRegularFile()) { "${winhttp.absolutePathString()} is not a regular file" }

            // The returned interface is discarded; only the load is needed.
            Native.load(
                winhttp.absolutePathString(),
                WinHttp::class.java,
                W32APIOptions.UNICODE_OPTIONS
            )
            isLoaded.set(true)
        }
    }
}
