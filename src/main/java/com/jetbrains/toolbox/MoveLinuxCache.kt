/*
 * On Linux, moves the cache from the old location under the data directory to the separate cache
 * location. If the target is absent, the whole directory is moved in one step. Otherwise, each
 * top-level entry is moved only when no entry of that name already exists there. Errors are
 * logged, not thrown, and the old directory is then deleted with whatever it still holds.
 */
package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.io.safeAtomicMove
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

internal fun moveLinuxCache(
    oldCachePath: Path = StandardPaths.toolboxDataLocation.resolve("cache"),
    newCachePath: Path = StandardPaths.toolboxCacheLocation,
    os: Os = Os.current,
    fileSystem: FileSystem = FileSystem.SYSTEM,
) {
    // Returns early on other systems, when both paths are the same, or when there is nothing at
    // the old path.
    if (os != Os.Linux || oldCachePath == newCachePath || !fileSystem.exists(oldCachePath)) {
        return
    }

    Logger.info("Moving cache directory: '$oldCachePath' -> '$newCachePath'")

    try {
        when {
            !fileSystem.exists(newCachePath) -> {
                fileSystem.safeAtomicMove(oldCachePath, newCachePath)
            }

            else -> {
                Logger.info("Cache directory exists: '$newCachePath'. Safely copy files from the old directory.")
                // A null listing means nothing is moved; the old directory is still removed in
                // finally.
                fileSystem.listOrNull(dir = oldCachePath)?.forEach { file ->
                    val newFile = newCachePath.resolve(file.name)
                    if (!fileSystem.exists(newFile)) {
                        fileSystem.safeAtomicMove(file, newFile)
                    } else {
                        Logger.warn("'$newFile' exists, it will not be overwritten.")
                    }
                }
            }
        }
        Logger.info("Successfully moved cache directory.")
    } catch (t: Throwable) {
        Logger.error(t, "Unable to move cache")
    } finally {
        // Runs after success and after failure alike, so entries skipped above are deleted too.
        removeOldCache(fileSystem, oldCachePath)
    }
}

private fun removeOldCache(fileSystem: FileSystem, oldCachePath: Path) {
    // Failures are only logged, so the caller never receives an exception.
    try {
        fileSystem.deleteRecursively(oldCachePath)
    } catch (t: Throwable) {
        Logger.error(t, "Unable to remove old cache")
    }
}
