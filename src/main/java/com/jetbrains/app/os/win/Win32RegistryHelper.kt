/*
 * Wraps JNA's Advapi32Util for the registry. Reads give null or an empty list instead of throwing,
 * writes create the key first, and deletes check that the target exists before acting. Changes are
 * followed by polling: watch starts a daemon thread that rereads a value every second and calls
 * back when it differs from the last reading. watchRegIntValueAsFlow turns that callback into a
 * Flow whose collection keeps the thread alive.
 */
package com.jetbrains.app.os.win

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.tinylog.kotlin.Logger

/**
 * The Windows registry through JNA. Reads give null for a missing key or value; [wow6432] reads the
 * 32-bit view of the registry.
 */
object Win32RegistryHelper {
    /**
     * Picks the view flag that every read, write and listing passes: false selects the 64-bit
     * view, true the 32-bit one.
     */
    private fun view(wow6432: Boolean) = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY

    /**
     * The existence check makes a missing value give null without an exception; any exception from
     * the lookup is logged at debug level and also gives null.
     */
    fun readRegValue(hkey: WinReg.HKEY, subKey: String, valueName: String, wow6432: Boolean = false): String? = try {
        if (!Advapi32Util.registryValueExists(hkey, subKey, valueName, view(wow6432))) null
        else Advapi32Util.registryGetStringValue(hkey, subKey, valueName, view(wow6432))
    } catch (e: Exception) {
        Logger.debug(e) { "Cannot read $subKey\\$valueName" }
        null
    }

    /**
     * Same pattern as readRegValue, for integer values.
     */
    fun readRegIntValue(hkey: WinReg.HKEY, subKey: String, valueName: String, wow6432: Boolean = false): Int? = try {
        if (!Advapi32Util.registryValueExists(hkey, subKey, valueName, view(wow6432))) null
        else Advapi32Util.registryGetIntValue(hkey, subKey, valueName, view(wow6432))
    } catch (e: Exception) {
        Logger.debug(e) { "Cannot read $subKey\\$valueName" }
        null
    }

    /** Creates the key when it is missing. */
    fun writeRegValue(hkey: WinReg.HKEY, subKey: String, valueName: String, value: String, wow6432: Boolean = false) {
        // Creating first lets the set succeed under a key that did not exist yet; an existing key
        // is opened as it is.
        Advapi32Util.registryCreateKey(hkey, subKey, view(wow6432))
        Advapi32Util.registrySetStringValue(hkey, subKey, valueName, value, view(wow6432))
    }

    fun writeRegIntValue(hkey: WinReg.HKEY, subKey: String, valueName: String, value: Int, wow6432: Boolean = false) {
        Advapi32Util.registryCreateKey(hkey, subKey, view(wow6432))
        Advapi32Util.registrySetIntValue(hkey, subKey, valueName, value, view(wow6432))
    }

    /**
     * Unlike reads and writes, the delete calls pass no view flag; a missing value is skipped
     * rather than raising.
     */
    fun deleteRegValue(hkey: WinReg.HKEY, subKey: String, valueName: String) {
        if (Advapi32Util.registryValueExists(hkey, subKey, valueName)) Advapi32Util.registryDeleteValue(hkey, subKey, valueName)
    }

    /** Deletes a key that has no subkeys; a missing key is left alone. */
    fun deleteRegKey(hkey: WinReg.HKEY, subKey: String) {
        if (Advapi32Util.registryKeyExists(hkey, subKey)) Advapi32Util.registryDeleteKey(hkey, subKey)
    }

    /**
     * Children go first because registryDeleteKey removes only keys without subkeys: for A holding
     * B holding C, the order is A\B\C, then A\B, then A.
     */
    fun deleteRegKeyRecursively(hkey: WinReg.HKEY, subKey: String) {
        if (!Advapi32Util.registryKeyExists(hkey, subKey)) return
        Advapi32Util.registryGetKeys(hkey, subKey).forEach { deleteRegKeyRecursively(hkey, "$subKey\\$it") }
        Advapi32Util.registryDeleteKey(hkey, subKey)
    }

    /**
     * Names of direct subkeys only; a missing key gives an empty list.
     */
    fun listRegKeys(hkey: WinReg.HKEY, subKey: String, wow6432: Boolean = false): List<String> =
        if (!Advapi32Util.registryKeyExists(hkey, subKey, view(wow6432))) emptyList()
        else Advapi32Util.registryGetKeys(hkey, subKey, view(wow6432)).toList()

    /**
     * Gives value names only, dropping their data; a missing key gives an empty list.
     */
    fun listRegValues(hkey: WinReg.HKEY, subKey: String, wow6432: Boolean = false): List<String> =
        if (!Advapi32Util.registryKeyExists(hkey, subKey, view(wow6432))) emptyList()
        else Advapi32Util.registryGetValues(hkey, subKey, view(wow6432)).keys.toList()

    /** Removes the current user's handler of [scheme] links. */
    fun unregisterProtocolHandler(scheme: String) = deleteRegKeyRecursively(WinReg.HKEY_CURRENT_USER, "Software\\Classes\\$scheme")

    /** Calls [callback] with the value now and on each change, until the result is closed. */
    fun watchRegValue(hkey: WinReg.HKEY, subKey: String, valueName: String, callback: (String?) -> Unit): AutoCloseable =
        watch({ readRegValue(hkey, subKey, valueName) }, callback)

    /**
     * The callback runs on the watcher thread, including its first call, not on the caller's
     * thread.
     */
    fun watchRegIntValue(hkey: WinReg.HKEY, subKey: String, valueName: String, callback: (Int?) -> Unit): AutoCloseable =
        watch({ readRegIntValue(hkey, subKey, valueName) }, callback)

    /** The value now and after each change; a missing value is left out. */
    fun watchRegIntValueAsFlow(hkey: WinReg.HKEY, subKey: String, valueName: String): Flow<Int> = callbackFlow {
        // Null readings, meaning a missing value, are dropped; trySend never blocks the watcher
        // thread, so a reading is lost if the flow's buffer is full.
        val watch = watchRegIntValue(hkey, subKey, valueName) { value -> value?.let { trySend(it) } }
        // Cancelling or completing collection closes the watch, which ends the polling thread.
        awaitClose { watch.close() }
    }

    private fun <T> watch(read: () -> T, callback: (T) -> Unit): AutoCloseable {
        val closed = java.util.concurrent.atomic.AtomicBoolean(false)
        val watcher = thread(isDaemon = true, name = "Registry watcher") {
            // The first reading is reported whatever it is, so a caller learns the current state
            // even if it never changes.
            var last = read()
            callback(last)
            while (!closed.get()) {
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    break
                }
                val current = read()
                // Readings are compared with equals, so a value that disappears calls back with
                // null once; the closed check skips a change found while close was running.
                if (current != last && !closed.get()) {
                    last = current
                    callback(current)
                }
            }
        }
        // The flag is set before the interrupt so the loop stops whether the thread is sleeping or
        // reading; close does not wait for the thread to end.
        return AutoCloseable {
            closed.set(true)
            watcher.interrupt()
        }
    }
}
