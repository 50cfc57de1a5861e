package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import java.nio.file.Path

/**
 * Unpacks one kind of tool package into [destinationDirectory], dropping the first
 * `stripDirectories` levels of its directory tree.
 */
interface PackageExtractor {
    val supportedArchiveExtensions: Set<FileExtension>

    suspend fun extract(archive: Path, destinationDirectory: Path, stripDirectories: Int)
}
