/*
 * Housekeeping for the logs folder, asserted to run off the main thread. cleanupLogsFolder deletes
 * this process's crash files and keeps only the two newest memory dumps. It then deletes anything
 * older than 14 days except the main log files, and calls cleanupOldStdOutputFiles to drop stdout
 * and stderr captures older than two days. Failures are logged, not thrown.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.div
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant
import org.tinylog.kotlin.Logger

fun cleanupLogsFolder(dir: File) {
    assertNotMainThread("java.io.File.canonicalPath|lastModified|delete()")

    // remove the memory dump and error log named after the current process
    runCatching {
        (dir / "toolbox-oom-${ProcessHandle.current().pid()}.hprof").delete()
        (dir / "toolbox-error-${ProcessHandle.current().pid()}.log").delete()
    }.onFailure { if (it is CancellationException) throw it }

    // The pattern is matched with contains against the canonical path, so any path holding a
    // segment like toolbox.2.log is exempt from both pruning passes.
    val logFilePattern = "toolbox\\..*\\.log".toRegex()

    try {
        // This lazy sequence is walked again by each pass, so dumps deleted by the first pass are
        // absent from the second. Bottom-up order deletes a directory's old contents before the
        // directory itself.
        val allFiles = dir.walkBottomUp()
            .filterNot { it.canonicalPath.contains(logFilePattern) }
            .map { file ->
                val lastModified = runCatching { Instant.fromEpochMilliseconds(file.lastModified()) }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrElse { Clock.System.now() }
                // If reading the time throws, the file is stamped with the current time, so it
                // counts as fresh and survives the age pass.
                file to lastModified
            }

        // Keep only the two most recent hprof files (by last modified time) and delete the rest.
        allFiles
            .filter { fileWrapper -> fileWrapper.first.name.endsWith(".hprof") }
            .sortedByDescending { it.second }
            .drop(2)
            .forEach { fileWrapper ->
                Logger.info("Removing stale memory dump: ${fileWrapper.first}...")
                runCatching { fileWrapper.first.delete() }
                    .onFailure { if (it is CancellationException) throw it }
            }

        // The age test is strict: a file modified 15 days ago is deleted, but one modified exactly
        // 14 days ago is kept.
        allFiles.filter { fileTime ->
            val age = Clock.System.now() - fileTime.second
            age > 14.days
        }
            .forEach { fileWrapper ->
                Logger.info("Removing stale file under logs: ${fileWrapper.first}...")
                runCatching { fileWrapper.first.delete() }
                    .onFailure { if (it is CancellationException) throw it }
            }

        cleanupOldStdOutputFiles()
    } catch (t: Throwable) {
        Logger.warn(t, "Failed to cleanup logs dir. ${t.message}")
    }
}

fun cleanupOldStdOutputFiles() {
    assertNotMainThread("java.io.File.lastModified|delete()|listFiles()")
    try {
        // Only the top level is scanned, and a null listing means nothing is done.
        for (file in logsDirectory.toFile().listFiles() ?: emptyArray<File>()) {
            val fileName = file.name
            if (fileName.endsWith("-stderr.txt", ignoreCase = true) || fileName.endsWith("-stdout.txt", ignoreCase = true)) {
                val fileAge = Clock.System.now().toEpochMilliseconds() - file.lastModified()
                // For example, a capture modified three days ago is 259,200,000 ms old, which
                // exceeds the 172,800,000 ms limit, so it is deleted.
                if (fileAge > 2.days.inWholeMilliseconds) {
                    Logger.debug("Standard output file '$file' is too old, deleting it")
                    if (!file.delete()) {
                        Logger.info("Unable to delete standard output file '$file', probably it's still in use")
                    }
                }
            }
        }
    } catch (t: Throwable) {
        Logger.warn(t, "Failed to cleanup logs directory")
    }
}
