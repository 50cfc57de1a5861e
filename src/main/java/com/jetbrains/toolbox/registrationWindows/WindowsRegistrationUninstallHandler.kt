/*
 * Deletes a channel's Uninstall key from HKCU, but only when the channel's registration extension
 * says the program wrote that entry.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.tinylog.kotlin.Logger

/**
 * Removes the "Uninstall" registry entry that the program wrote for a channel; an entry of another
 * installer stays.
 */
class WindowsRegistrationUninstallHandler(private val win32Registry: Win32Registry) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        // A channel without the extension has no entry to remove and counts as uninstalled.
        val extension = getWindowsRegistrationExtension(toolInstance.channel) ?: return UninstallResult.Success
        if (extension.isManagedByToolbox) {
            // A failed deletion is only logged, so the uninstall still reports success.
            try {
                win32Registry.deleteKeyRecursively(Win32Registry.Hive.HKCU, "${WindowsInstalledAppScannerImpl.UNINSTALL_KEY}\\${extension.uninstallId}")
            } catch (e: Exception) {
                Logger.warn(e) { "Unable to remove the registry entry ${extension.uninstallId}" }
            }
        }
        return UninstallResult.Success
    }
}
