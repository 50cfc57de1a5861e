/*
 * Keeps a per-user Windows Uninstall registry entry in step with each tool instance, and records
 * the outcome on the tool's channel as a WindowsRegistrationChannelExtension. configure, which
 * refresh also calls, either adopts an app that the scanner found at the install directory or
 * writes the registry entry under an id that is reused or newly generated. ensureRegistryEntry
 * fills that entry from several sources: size from the file system, vendor and help link from the
 * available tool info, the date from the injected clock, and the icon from getIconPath. The
 * extension replaces any existing ones on the returned copy of the instance, or is appended if
 * there were none.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.getApplicationExecutable
import com.jetbrains.toolbox.common.datetime.toString
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.getLaunchCommand
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import java.time.format.DateTimeFormatter
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.datetime.Clock
import okio.FileSystem
import org.tinylog.kotlin.Logger

class WindowsRegistrationConfigurator(
    private val win32Registry: Win32Registry,
    private val installedAppScanner: WindowsInstalledAppScanner,
    private val availableTools: AvailableToolsFacade,
    private val clock: Clock,
    private val fileSystem: FileSystem,
) : UniversalToolConfigurator(), OsIntegration {

    /**
     * InstallDate is written as eight digits: year, then month, then day.
     */
    private val windowsInstallDateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance = configure(toolInstance)

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        // A tool counts as just detected only when its history source is Detected and it has no
        // builds recorded yet.
        val isJustDetected = toolInstance.channel.history.run { source == InstallSource.Detected && toolBuilds.isEmpty() }
        val existingApp = installedAppScanner.findApp(toolInstance.channel.installationDirectory)
        Logger.debug("Tool '${toolInstance.channel.installationDirectory}': justDetected=$isJustDetected, existingApp=$existingApp")
        // A just-detected tool with an existing entry is adopted as it stands. Its id and
        // uninstall string are kept, no registry values are written, and it counts as managed only
        // if the scanned entry has a managedByToolbox value.
        val extension = if (isJustDetected && existingApp != null) {
            val isManaged = existingApp.managedByToolbox != null
            Logger.debug("Tool '${toolInstance.channel.installationDirectory}': managedByToolbox=$isManaged")
            WindowsRegistrationChannelExtension(existingApp.id, isManaged, existingApp.uninstallString)
        } else {
            // The id is chosen in this order: the scanned entry's id, then the id kept in the
            // channel's existing extension, then a new random id. Reusing an id makes later calls
            // rewrite the same key instead of adding another one.
            val uninstallId = existingApp?.id
                ?: getWindowsRegistrationExtension(toolInstance.channel)?.uninstallId
                ?: generateUninstallId(toolInstance.tool.toolId)
            ensureRegistryEntry(uninstallId, toolInstance)
            // The uninstall string is null because ensureRegistryEntry deletes the UninstallString
            // value.
            WindowsRegistrationChannelExtension(uninstallId, isManagedByToolbox = true, uninstallString = null)
        }

        val channel = toolInstance.channel
        // Every existing registration extension is swapped for the new one, so repeated configure
        // or refresh calls don't pile up extensions.
        val updatedChannel = if (channel.extensions.any { it is WindowsRegistrationChannelExtension })
            channel.copy(extensions = channel.extensions.map { if (it is WindowsRegistrationChannelExtension) extension else it })
        else channel.copy(extensions = channel.extensions + extension)

        return toolInstance.copy(channel = updatedChannel)
    }

    private suspend fun ensureRegistryEntry(uninstallId: String, toolInstance: ToolInstance) {
        Logger.debug("Updating registry entries for tool '${toolInstance.channel.installationDirectory}'")
        with(win32Registry) {
            // HKCU makes this a per-user entry.
            val hive = Win32Registry.Hive.HKCU
            val key = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$uninstallId"
            val availableTool = availableTools.tools.queryToolInfoOrNull(ToolPredicate.ByToolId(toolInstance.tool.toolId))

            writeValue(hive, key, "DisplayVersion", toolInstance.tool.versionName)
            // The recursive directory size is converted to kibibytes and truncated to an Int.
            writeIntValue(hive, key, "EstimatedSize", fileSystem.calculateSizeRecursively(toolInstance.channel.installationDirectory).kibibytes.toInt())
            availableTool?.run { writeValue(hive, key, "HelpLink", homeUrl) }
            writeValue(hive, key, "InstallDate", clock.now().toString(windowsInstallDateFormatter))
            writeIntValue(hive, key, "NoRepair", 1)
            fileSystem.getIconPath(toolInstance)?.let { writeValue(hive, key, "DisplayIcon", it) }
            // The cast assumes the tool is an EphemeralTool; any other type makes it throw.
            writeValue(hive, key, "DisplayName", displayNameWithoutVersion(toolInstance.channel, toolInstance.tool as EphemeralTool))
            writeValue(hive, key, "InstallLocation", toolInstance.channel.installationDirectory.toString())
            writeValue(hive, key, "ModifyPath", getApplicationExecutable().toString())
            writeValue(hive, key, "Publisher", availableTool?.vendor?.name ?: "JetBrains s.r.o.")
            // This marks the entry with the current Toolbox build number.
            writeValue(hive, key, "ManagedByToolbox", Build.buildNumber.toString())

            // ModifyPath points at the Toolbox executable, and NoModify is removed.
            deleteValue(hive, key, "NoModify")
            deleteValue(hive, key, "UninstallString")
        }
    }

    /**
     * The launch command's external icon is used if Win32Integration finds one, otherwise the
     * launch executable itself. With no launch command, the only .exe directly in the install
     * directory is used. If there is no .exe or there are several, the result is null and
     * DisplayIcon is not written.
     */
    internal fun FileSystem.getIconPath(toolInstance: ToolInstance): String? {
        val launchCommand = toolInstance.getLaunchCommand()
        if (launchCommand != null) {
            val launchExecutable = launchCommand.toString()
            val externalIconPath = with(Win32Integration) { launchExecutable.getExternalIconPathForExecutable() }
            return externalIconPath ?: (launchExecutable)
        }

        val exeCandidates = list(toolInstance.channel.installationDirectory)
            .filter { it.name.endsWith(".exe", ignoreCase = true) }
        val singleExeCandidate = exeCandidates.singleOrNull()

        if (singleExeCandidate != null) {
            return singleExeCandidate.toString()
        } else {
            Logger.debug { "Not single .exe file: ${exeCandidates.joinToString()} for tool '${toolInstance.channel.installationDirectory}'" }
            return null
        }
    }

    @OptIn(ExperimentalUuidApi::class)
    internal fun generateUninstallId(toolId: ToolId): String = "JetBrains Toolbox ($toolId) " + Uuid.random()
}
