/*
 * Reads the Windows Uninstall registry key in the current-user hive, then the machine-wide hive,
 * and turns each subkey with a non-blank InstallLocation into a WindowsInstalledApp. findApp and
 * getPathsToScan both run the full scan again on every call, with no cache. A hive that cannot be
 * listed is logged and adds nothing to the result.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.PathToScan
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * One entry of the Windows "Uninstall" registry key; [managedByToolbox] is the program's build that wrote it.
 */
data class WindowsInstalledApp(
    val id: String,
    val installLocation: Path,
    val uninstallString: String?,
    val managedByToolbox: String?,
)

/**
 * Finds the programs that Windows lists as installed.
 */
interface WindowsInstalledAppScanner {
    fun findApp(installationDirectory: Path): WindowsInstalledApp?
}

class WindowsInstalledAppScannerImpl(private val win32Registry: Win32Registry) : WindowsInstalledAppScanner, LocalToolPathProvider {

    /**
     * HKCU entries come first, so findApp returns the per-user entry when both hives list the same
     * location.
     */
    fun scan(): List<WindowsInstalledApp> = listOf(Win32Registry.Hive.HKCU, Win32Registry.Hive.HKLM).flatMap { hive ->
        try {
            win32Registry.listKeys(hive, UNINSTALL_KEY).mapNotNull { id -> readApp(hive, id) }
        } catch (e: Exception) {
            Logger.warn(e) { "Unable to list installed programs in $hive" }
            emptyList()
        }
    }

    private fun readApp(hive: Win32Registry.Hive, id: String): WindowsInstalledApp? {
        val key = "$UNINSTALL_KEY\\$id"
        // Quotes and spaces are trimmed from both ends, so a quoted "C:\Tools\App" becomes
        // C:\Tools\App; a missing or blank value skips the subkey.
        val location = win32Registry.readValue(hive, key, "InstallLocation")?.trim('"', ' ')?.takeIf { it.isNotEmpty() } ?: return null
        return WindowsInstalledApp(
            id = id,
            installLocation = location.toPath(normalize = true),
            uninstallString = win32Registry.readValue(hive, key, "UninstallString"),
            managedByToolbox = win32Registry.readValue(hive, key, "ManagedByToolbox"),
        )
    }

    override fun findApp(installationDirectory: Path): WindowsInstalledApp? {
        // Both sides are normalized paths compared without case, as Windows file names are
        // case-insensitive.
        val directory = installationDirectory.normalized().toString()
        return scan().firstOrNull { it.installLocation.toString().equals(directory, ignoreCase = true) }
    }

    override suspend fun getPathsToScan(): Collection<PathToScan> = scan().map { PathToScan(it.installLocation, 0) }

    companion object {
        const val UNINSTALL_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
    }
}
