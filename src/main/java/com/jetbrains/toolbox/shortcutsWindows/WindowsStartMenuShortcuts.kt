package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion

/** The user's Start menu entries (.lnk files in the Programs folder). */
class Win32Shortcuts {
    fun ensure(lnkFileName: String, description: String, target: String) =
        Win32Integration.ensureShortcut(lnkFileName, description, target)

    fun remove(lnkFileName: String) = Win32Integration.removeShortcut(lnkFileName)
}

/**
 * Gives each tool a Start menu entry named after it while the "create Start menu shortcuts" tool
 * setting is on, removes it when the setting is off, and when the tool is removed.
 */
class WindowsStartMenuShortcuts(
    private val settingsManager: SettingsManager,
    private val win32Shortcuts: Win32Shortcuts,
) : OsIntegration, ToolUninstallHandler {
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val command = toolInstance.launchCommand ?: return toolInstance
        val name = lnkFileName(toolInstance)
        if (settingsManager.settings.value.tools.createStartMenuShortcuts) {
            val target = if (command.isAbsolute) command else toolInstance.channel.installationDirectory / command
            win32Shortcuts.ensure(name, toolInstance.channel.displayNameWithVersion(toolInstance.tool), target.toString())
        } else {
            win32Shortcuts.remove(name)
        }
        return toolInstance
    }

    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        win32Shortcuts.remove(lnkFileName(toolInstance))
        return UninstallResult.Success
    }

    private fun lnkFileName(toolInstance: ToolInstance): String =
        toolInstance.channel.displayNameWithoutVersion(toolInstance.tool).replace(Regex("""[\\/:*?"<>|]"""), "_") + ".lnk"
}
