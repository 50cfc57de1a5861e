/*
 * Decides whether a tool's installation directory on macOS may be removed, then removes it.
 * canUninstall only asks the PathLockInspector about processes using the directory and treats null
 * as Success. uninstall adds checks around that: a directory that is already gone counts as
 * uninstalled, and a writability check follows the lock check. Removal then runs on the IO
 * dispatcher through the uninstallInIo extension.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class MacOsToolUninstaller(
    internal val fileSystem: FileSystem,
    internal val internalToolsDirectory: Path,
    internal val fileUtils: FileUtils,
    private val pathLockInspector: PathLockInspector
) : ToolUninstaller {

    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult =
        pathLockInspector.getRunningProcessesOrNull(toolInstance.channel.installationDirectory)
            ?: UninstallResult.Success

    override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
        // Returning Success here skips the lock and writability checks, because a missing
        // directory leaves nothing to remove.
        if (!fileSystem.exists(toolInstance.channel.installationDirectory)) {
            return UninstallResult.Success
        }

        val result = canUninstall(toolInstance)

        if (result != UninstallResult.Success) {
            return result
        }

        // Unlike the Linux uninstaller, writability is checked only after the lock check, and
        // canUninstall alone never reports DirectoryIsNotWritable.
        if (!fileSystem.isWritable(toolInstance.channel.installationDirectory)) {
            return UninstallResult.DirectoryIsNotWritable
        }

        return withContext(Dispatchers.IO) {
            uninstallInIo(toolInstance, backupTo)
        }
    }

}

/**
 * Removes the app bundle (or moves it to [backupTo]); runs on the IO dispatcher.
 */
internal fun MacOsToolUninstaller.uninstallInIo(toolInstance: ToolInstance, backupTo: Path?): UninstallResult =
    fileSystem.removeInstallDir(toolInstance.channel.installationDirectory, backupTo, fileUtils)
