/*
 * Extracts zip archives by running the system unzip executable, found through the shell
 * environment. It then strips leading directory levels from the extracted tree.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.shell.ShellEnvironment
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import java.nio.file.Path

class UnixZipExtractor(
    private val fileSystem: FileSystem,
    private val shellEnvironment: ShellEnvironment,
    private val processRunner: ProcessRunner,
) : PackageExtractor {
    override suspend fun extract(archive: Path, destinationDirectory: Path, stripDirectories: Int) {
        // If findExecutable returns null, checkNotNull throws IllegalStateException and nothing is
        // extracted.
        val zip = checkNotNull(shellEnvironment.findExecutable("unzip")) { "Cannot find zip command" }
        processRunner.runProcessCancellable(zip, listOf(archive.toString(), "-d", destinationDirectory.toString()))
        // Stripping works on the files unzip wrote, so it has to run after the process call
        // returns.
        stripDirectories(fileSystem, destinationDirectory.toOkioPath(), stripDirectories)
    }

    override val supportedArchiveExtensions: Set<FileExtension>
        get() = setOf(FileExtension("zip"))
}
