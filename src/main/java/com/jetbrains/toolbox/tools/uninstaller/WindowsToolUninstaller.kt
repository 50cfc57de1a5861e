/*
 * Decides whether a tool's installation directory on Windows can be removed, and then removes it.
 * canUninstall first asks the lock inspector for processes using the directory. It then probes for
 * locks by moving the directory onto itself, and maps a failed move to an already-removed,
 * not-writable or blocked result. uninstall runs that check and, only on Success, deletes the
 * directory on the IO dispatcher, passing along the optional backup target.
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
import org.tinylog.kotlin.Logger

@VisibleForTesting
class WindowsToolUninstaller(
    private val pathLockInspector: PathLockInspector,
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils
) : ToolUninstaller {
    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
        val path = toolInstance.channel.installationDirectory
        // A non-null result from the inspector is returned as it is, and the move probe is
        // skipped.
        pathLockInspector.getRunningProcessesOrNull(path)?.let { return it }
        try {
            // Renaming the directory to itself is no-op unless there is a process that locks that directory in some way.
            // If there's such a process, this operation fails. Otherwise, it succeeds.
            fileSystem.atomicMove(path, path)
            Logger.info("Succeeded to move '$path' to itself: for Windows, it means that the directory isn't in use by any process")
            return UninstallResult.Success
        } catch (e: Exception) {
            // The probe also fails when the directory no longer exists, so that case is treated as
            // already uninstalled.
            if (!fileSystem.exists(path)) {
                Logger.info("'$path' has already been removed")
                return UninstallResult.Success
            }
            // This is checked before a lock is reported, so a permission problem is not
            // misreported as another process using the directory.
            if (!toolInstance.channel.canOverwriteInstallationDirectory(fileSystem)) {
                Logger.info("Couldn't uninstall '$path' because the parent directory '${path.parent}' is not writable.")
                return UninstallResult.DirectoryIsNotWritable
            }
            Logger.info(e, "Failed to move '$path' to itself: for Windows, it means that the directory is in use by some process")
            return UninstallResult.Blocked("another process uses the tool directory '$path'")
        }
    }

    override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
        val canUninstallResult = canUninstall(toolInstance)
        // Any result other than Success, including Blocked with its message, is returned unchanged
        // and nothing is deleted.
        if (canUninstallResult != UninstallResult.Success) {
            return canUninstallResult
        }
        return withContext(Dispatchers.IO) {
            removeInstallDir(fileSystem, toolInstance.channel.installationDirectory, backupTo, fileUtils)
        }
    }
}
