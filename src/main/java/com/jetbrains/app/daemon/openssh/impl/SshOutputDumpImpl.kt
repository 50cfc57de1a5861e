/*
 * Saves the error output of each ssh run to its own log file and trims old files from the
 * directory. dumpOutput returns at once. On the IO dispatcher it deletes the oldest files, writes
 * the command line as the first line, then appends each error-output line until that flow ends.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.appendText
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private val LOG: Logger = Logger.tag("SshOutputDumpImpl")

/**
 * At most 60 files; the limit is private to this file.
 */
private val filesCountLimit = 60

/** Writes the error output (the verbose log) of each `ssh` run to a file of its own in [directory]. */
class SshOutputDumpImpl(private val directory: Path, private val scope: CoroutineScope) {
    fun dumpOutput(id: SshConnectionId, process: SshProcess) {
        scope.launch(Dispatchers.IO) {
            try {
                Files.createDirectories(directory)
                val old = directory.listDirectoryEntries().sortedBy { Files.getLastModifiedTime(it) }
                // Makes room for the new file. With 65 files, the 6 least recently modified are
                // deleted (65 - 60 + 1), leaving 59 plus the new one. With 10 files the count is
                // negative, and coerceAtLeast keeps it at 0.
                old.take((old.size - filesCountLimit + 1).coerceAtLeast(0)).forEach { Files.deleteIfExists(it) }
                // The normalized connection id and the run's process id name the file with
                // file-safe characters.
                val file = directory.resolve("ssh_${id.normalized()}_${process.id}.log")
                file.writeText(process.command.joinToString(" ") + "\n")
                process.getErrorOutput().collect { file.appendText(it + "\n") }
            } catch (e: java.io.IOException) {
                LOG.warn("Cannot write the SSH output of ${process.id}: ${e.message}")
            }
        }
    }
}
