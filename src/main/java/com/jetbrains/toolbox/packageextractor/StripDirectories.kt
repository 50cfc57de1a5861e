package com.jetbrains.toolbox.packageextractor

import okio.FileSystem
import okio.Path

/**
 * Lifts the content of the only top-level directory of [directory] into it, [levels] times, as
 * packages that wrap everything in one folder need. A level with anything but one directory is an
 * error.
 */
fun stripDirectories(fileSystem: FileSystem, directory: Path, levels: Int) {
    repeat(levels) {
        val wrapper = fileSystem.list(directory).singleOrNull()
            ?.takeIf { fileSystem.metadataOrNull(it)?.isDirectory == true }
            ?: error("Cannot strip a directory level in $directory: it does not hold exactly one directory")
        val moved = directory.resolve(wrapper.name + ".strip")
        fileSystem.atomicMove(wrapper, moved)
        fileSystem.list(moved).forEach { fileSystem.atomicMove(it, directory.resolve(it.name)) }
        fileSystem.delete(moved)
    }
}
