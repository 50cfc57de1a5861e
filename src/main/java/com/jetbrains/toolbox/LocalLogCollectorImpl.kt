/*
 * Gathers the Toolbox App logs into a new temporary directory. If the daemon log directory exists,
 * its logs go under a daemon subfolder. Without archiving, that directory is returned and the
 * caller owns it. With archiving, its top-level entries are zipped into a file in a second
 * temporary directory, and the staging copy is deleted whatever the outcome.
 */
package com.jetbrains.toolbox

import com.intellij.util.io.Compressor
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.toolbox.common.io.copyRecursively
import java.nio.file.Files
import kotlin.io.use
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.buffer

/**
 * Collects the local Toolbox App logs into a temporary directory (optionally zipped)
 * and returns the resulting local path.
 */
class LocalLogCollectorImpl(
    private val fileSystem: FileSystem,
    private val logDirectory: Path,
    private val fileUtils: FileUtils,
) : LocalLogCollector {

    override fun collectLocalLogs(archive: Boolean): Path {
        val tempDir = fileUtils.createTempDirectory("tbx-logs").toOkioPath()

        if (!archive) {
            fileSystem.copyRecursively(logDirectory, tempDir)
            copyDaemonLogs(tempDir)
            return tempDir
        }

        // The finally block removes only the staging directory, so the zip survives on success and
        // no staging copy is left on failure.
        try {
            fileSystem.copyRecursively(logDirectory, tempDir)
            copyDaemonLogs(tempDir)

            // The zip gets its own directory because inside tempDir it would be listed as one of
            // its own entries and then removed by the finally block.
            val archiveTempDir = fileUtils.createTempDirectory("tbx-logs-archive").toOkioPath()
            val archiveFile: Path = archiveTempDir.resolve("toolbox-logs.zip")
            fileSystem.sink(archiveFile).buffer().use { sink ->
                Compressor.Zip(sink.outputStream())
                    .withLevel(6)
                    .use { out ->
                        fileSystem.listOrNull(tempDir)?.forEach { path ->
                            if (fileSystem.metadata(path).isDirectory) {
                                // Entries are named by their last path segment, so the archive
                                // mirrors tempDir's top level; for example, the daemon folder
                                // becomes a daemon entry.
                                out.addDirectory(path.name, path.toNioPath())
                            } else {
                                out.addFile(path.name, path.toNioPath())
                            }
                        }
                    }
            }

            return archiveFile
        } finally {
            fileSystem.deleteRecursively(tempDir)
        }
    }

    private fun copyDaemonLogs(targetDir: Path) {
        val nioDaemonDir = DaemonPaths.logDirectory
        // A missing daemon log directory is not an error; nothing is copied and no daemon folder
        // is created.
        if (!Files.exists(nioDaemonDir)) return
        val daemonDir = targetDir.resolve("daemon")
        fileSystem.createDirectories(daemonDir)
        fileSystem.copyRecursively(nioDaemonDir.toOkioPath(), daemonDir)
    }
}
