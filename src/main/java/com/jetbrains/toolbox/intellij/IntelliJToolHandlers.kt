package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsFileLocationSideEffect
import com.jetbrains.toolbox.intellij.vmoptions.customVmOptionsPath
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * A channel with its own VM options keeps them in "<installation directory>.vmoptions". When an
 * update moves the installation to a new directory, the file left beside the old one is renamed to
 * the new name.
 */
class CustomVmOptionsRenamer(private val fileSystem: FileSystem) : ToolRefreshHandler {
    override val sideEffects: Collection<SideEffect> get() = listOf(VmOptionsFileLocationSideEffect)

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        if (toolInstance.channel.intellij?.defaultVmOptionsLocation != false) return toolInstance
        val target = toolInstance.channel.customVmOptionsPath
        val parent = target.parent ?: return toolInstance
        if (fileSystem.exists(target) || !fileSystem.exists(parent)) return toolInstance
        // Only a file whose installation directory is gone is taken, the newest first.
        val orphan = fileSystem.list(parent)
            .filter { it.name.endsWith(".vmoptions") && it != target }
            .filter { !fileSystem.exists(parent.resolve(it.name.removeSuffix(".vmoptions"))) }
            .maxByOrNull { fileSystem.metadataOrNull(it)?.lastModifiedAtMillis ?: 0L }
            ?: return toolInstance
        Logger.info { "Renaming custom VM options $orphan -> $target" }
        fileSystem.atomicMove(orphan, target)
        return toolInstance
    }
}

/**
 * Resets an IDE's settings: its VM options file is removed and the configurator writes a fresh one.
 */
class IntelliJResetSettingsHandler(
    private val fileSystem: FileSystem,
    private val intelliJConfigurator: IntelliJConfigurator,
) : ResetToolSettingsHandler {
    override suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance {
        if (toolInstance.channel.intellij == null) return toolInstance
        val vmoptionsPath = toolInstance.vmoptionsPath
        Logger.info { "Resetting the settings of ${toolInstance.channel.installationDirectory} (VM options $vmoptionsPath)" }
        if (vmoptionsPath != null) fileSystem.delete(vmoptionsPath, mustExist = false)
        val reset = toolInstance.copy(
            channel = toolInstance.channel.copy(
                extensions = toolInstance.channel.extensions.map { if (it is IntelliJChannelExtension) IntelliJChannelExtension() else it }
            )
        )
        return intelliJConfigurator.reconfigure(reset)
    }
}

/**
 * Nothing is left to do for an IDE after its files are in place; the configurator does the rest.
 */
class IntelliJToolPostInstaller : ToolPostInstaller {
    override suspend fun execute(tool: InstalledTool, target: ChannelState.HasTargetBuild): InstalledTool = tool
}

/**
 * Removes the custom VM options file that the program kept beside an IDE's installation directory.
 */
class IntelliJUninstallHandler(private val fileSystem: FileSystem) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        if (toolInstance.channel.intellij != null) {
            fileSystem.delete(toolInstance.channel.customVmOptionsPath, mustExist = false)
        }
        return UninstallResult.Success
    }
}
