package com.jetbrains.toolbox

import java.nio.file.Files
import okio.Path

/** Free disk space checks before downloads and installs. */
interface StorageUtils {
    /**
     * The bytes usable on the disk that holds [path]. With [closestExisting], a path that does not
     * exist yet is measured at its nearest existing parent; else it counts as 0.
     */
    fun getFreeSpace(path: Path, closestExisting: Boolean): Long
}

class StorageUtilsImpl : StorageUtils {
    override fun getFreeSpace(path: Path, closestExisting: Boolean): Long {
        var current: java.nio.file.Path? = path.toNioPath().toAbsolutePath()
        while (current != null && !Files.exists(current)) {
            if (!closestExisting) return 0
            current = current.parent
        }
        return current?.let { Files.getFileStore(it).usableSpace } ?: 0
    }
}
