package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.tools.ToolProcessManagerProvider
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import com.jetbrains.toolbox.tools.model.isRunning
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Keeps a tool's application bundle named after the tool as the user sees it (its custom name, or
 * the tool's name), so Finder and Spotlight show that name. A bundle is renamed only while none of
 * the tools runs, and never over an existing bundle.
 */
class MacOSAppRenamer(
    private val fileSystem: FileSystem,
    private val toolProcessManagerProvider: ToolProcessManagerProvider,
) : ToolRefreshHandler {
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val bundle = toolInstance.channel.installationDirectory
        val parent = bundle.parent ?: return toolInstance
        if (!bundle.name.endsWith(".app")) return toolInstance
        val wanted = toolInstance.channel.displayNameWithoutVersion(toolInstance.tool).replace('/', '-') + ".app"
        if (bundle.name == wanted) return toolInstance
        val target = parent / wanted
        if (fileSystem.exists(target)) return toolInstance
        if (toolProcessManagerProvider.toolProcessManager.processes.value.any { it.isRunning }) return toolInstance
        return try {
            fileSystem.atomicMove(bundle, target)
            Logger.info("Renamed '$bundle' to '$target'")
            val launchCommand = toolInstance.channel.launchCommand?.let { command ->
                if (command.toString().startsWith("$bundle/")) target / command.relativeTo(bundle) else command
            }
            toolInstance.copy(channel = toolInstance.channel.copy(installationDirectory = target, launchCommand = launchCommand))
        } catch (e: Exception) {
            Logger.warn(e, "Failed to rename '$bundle' to '$target'")
            toolInstance
        }
    }
}
