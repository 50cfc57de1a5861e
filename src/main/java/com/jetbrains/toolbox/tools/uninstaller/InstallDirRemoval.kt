package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.tools.UninstallResult
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

/**
 * Removes a tool's installation directory. With [backupTo] the directory is moved there, to be
 * restored by a roll back; otherwise it is first moved aside into a temporary directory (so the
 * tool's place is free at once) and deleted from there in the background.
 */
internal fun FileSystem.removeInstallDir(installDir: Path, backupTo: Path?, fileUtils: FileUtils): UninstallResult {
    if (!exists(installDir)) return UninstallResult.Success
    return try {
        if (backupTo != null) {
            backupTo.parent?.let { createDirectories(it) }
            Logger.info("Moving '$installDir' to backup '$backupTo'")
            safeAtomicMove(installDir, backupTo)
        } else {
            val trash = try {
                fileUtils.createTempDirectory("uninstall").toOkioPath() / installDir.name
            } catch (e: Exception) {
                null
            }
            if (trash != null && runCatching { atomicMove(installDir, trash) }.isSuccess) {
                fileUtils.asyncDelete(trash.toNioPath())
            } else {
                deleteRecursively(installDir)
            }
        }
        UninstallResult.Success
    } catch (e: Exception) {
        Logger.error(e, "Failed to remove '$installDir'")
        UninstallResult.UnknownFailure("${e::class.simpleName}: ${e.message}")
    }
}

@JvmName("removeInstallDirIn")
internal fun removeInstallDir(fileSystem: FileSystem, installDir: Path, backupTo: Path?, fileUtils: FileUtils): UninstallResult =
    fileSystem.removeInstallDir(installDir, backupTo, fileUtils)
