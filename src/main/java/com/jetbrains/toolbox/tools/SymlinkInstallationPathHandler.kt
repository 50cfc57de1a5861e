package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * A tool installed through a symbolic link (a tools directory that links elsewhere) is kept under the link's
 * real target, so that updates, backups and uninstallation work on the real files.
 */
class SymlinkInstallationPathHandler(
    private val fileSystem: FileSystem,
) : ToolRefreshHandler {
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val directory = toolInstance.channel.installationDirectory
        if (fileSystem.metadataOrNull(directory)?.symlinkTarget == null) return toolInstance
        val target = try {
            fileSystem.canonicalize(directory)
        } catch (e: Exception) {
            Logger.warn(e) { "Can't resolve the link $directory" }
            return toolInstance
        }
        Logger.info("Installation directory $directory is a link to $target")
        return toolInstance.copy(channel = toolInstance.channel.copy(installationDirectory = target))
    }
}
