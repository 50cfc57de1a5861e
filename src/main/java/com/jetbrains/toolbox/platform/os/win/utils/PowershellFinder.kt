/*
 * Finds a PowerShell executable once and shares the answer. A lazy deferred in the caller's scope
 * first checks that powershell.exe runs from the search path, then falls back to the standard
 * System32 location under the Windows folder. The first getLocation call starts the search, and
 * every later call awaits the same result.
 */
package com.jetbrains.toolbox.platform.os.win.utils

import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.Win32Exception
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class PowershellFinder(scope: CoroutineScope) {
    /**
     * Because of LAZY, nothing runs until the first await, and the outcome is cached, including
     * null.
     */
    private val locationHolder: Deferred<String?> = scope.async(start = CoroutineStart.LAZY) {
        powershellOnPath() ?: powershellInSystem32()?.toString()
    }

    suspend fun getLocation(): String? = locationHolder.await()

    private suspend fun powershellOnPath(): String? {
        // Starting and waiting on a process may block, so this runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val checkProcess = try {
                ProcessBuilder("powershell.exe", "-Version").start()
            } catch (e: IOException) {
                Logger.debug("powershell.exe could not be started from the search path", e)
                return@withContext null
            }
            // The wait is capped at five seconds; on timeout, checkResult is null and the process
            // is killed below.
            val checkResult = withTimeoutOrNull(5.seconds) {
                checkProcess.onExit().await()
            }

            // This returns the bare name, not a full path, so launching it again depends on the
            // same search-path lookup.
            if (checkResult != null && checkResult.exitValue() == 0) {
                "powershell.exe"
            } else {
                checkProcess.destroyForcibly()
                null
            }
        }
    }

    private fun powershellInSystem32(): Path? {
        // This is null only when both the known-folder lookup and the WINDIR variable yield
        // nothing.
        val path = tryGetKnownFolderPath(KnownFolders.FOLDERID_Windows, "WINDIR") ?: return null
        val expectedLocation = Path.of(path)
            .resolve("System32")
            .resolve("WindowsPowerShell")
            .resolve("v1.0")
            .resolve("powershell.exe")

        return if (Files.exists(expectedLocation)) {
            expectedLocation
        } else null
    }

    private fun tryGetKnownFolderPath(knownFolder: Guid.GUID, fallbackEnv: String): String? {
        // If the Win32 lookup throws, the environment variable is used instead, and it may itself
        // be unset.
        return try {
            Shell32Util.getKnownFolderPath(knownFolder)
        } catch (e: Win32Exception) {
            Logger.debug("Failed to retrieve known folder: $knownFolder", e)
            System.getenv(fallbackEnv)
        }
    }
}
