/*
 * Decides whether a tool's installation directory on Linux may be removed, then removes it.
 * uninstall first calls canUninstall, which needs canOverwriteInstallationDirectory to accept the
 * channel and then asks the PathLockInspector about processes using the directory. Only a Success
 * verdict lets removal go ahead on the IO dispatcher, with backupTo passed through unchanged.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class LinuxToolUninstaller(
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val pathLockInspector: PathLockInspector
) : ToolUninstaller {

    override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
        val result = canUninstall(toolInstance)

        if (result != UninstallResult.Success) {
            return result
        }

        val installDir = toolInstance.channel.installationDirectory

        return withContext(Dispatchers.IO) {
            fileSystem.removeInstallDir(installDir, backupTo, fileUtils)
        }
    }

    /**
     * Writability is checked first, so a directory that is both unwritable and in use reports
     * DirectoryIsNotWritable.
     */
    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
        if (!canOverwriteInstallationDirectory(toolInstance.channel, fileSystem)) {
            return UninstallResult.DirectoryIsNotWritable
        }

        // A null from the inspector maps to Success, and any other value is returned as the
        // verdict.
        return pathLockInspector.getRunningProcessesOrNull(toolInstance.channel.installationDirectory)
            ?: UninstallResult.Success
    }
}
