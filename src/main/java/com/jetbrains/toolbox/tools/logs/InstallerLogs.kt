package com.jetbrains.toolbox.tools.logs

import okio.FileSystem
import okio.Path

/**
 * A fresh log file for an external installer run, named after it, in the given logs directory
 * (created when missing).
 */
fun createInstallerLogPath(fileSystem: FileSystem, baseLogDir: Path, name: String): Path {
    fileSystem.createDirectories(baseLogDir)
    return baseLogDir.resolve("$name-${System.currentTimeMillis()}.log")
}
