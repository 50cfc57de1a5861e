/*
 * A tinylog writer that, on construction, zips the current log when the size policy says the log
 * should not be continued. All writing is then delegated to a standard FileWriter built from the
 * same properties. The backup runs in init, before the writer field is initialized, so the old
 * file is already zipped and deleted when FileWriter opens the path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.div
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.kotlin.Logger
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Log writer that, once the log file exceeds the configured size, zips it (together with its
 * native counterpart) and deletes it before delegating to a regular [FileWriter].
 */
@Suppress("unused")
class FileWithBackupWriter(properties: Map<String, String>) : Writer {

    companion object {
        /**
         * Returns true when the size limit was exceeded and a backup was attempted, even if
         * zipping failed. For "logs/app.log", the native log is "logs/app-native.log" and the
         * archive is "logs/app.log.zip", which replaces any earlier archive.
         */
        fun backupIfNeeded(size: String, filename: String): Boolean {
            assertNotMainThread("java.io.File.exists()|delete()")
            val policy = SizePolicy(size)
            val backup = !policy.continueExistingFile(filename)
            if (backup) {
                val logFile = File(filename)
                val nativeLogFile = logFile.parentFile / (logFile.nameWithoutExtension + "-native." + logFile.extension)
                val zipFile = File("$filename.zip")
                if (zipFile.exists()) {
                    zipFile.delete()
                }
                try {
                    FileOutputStream(zipFile).use { fos ->
                        ZipOutputStream(fos).use { zipOut ->
                            FileInputStream(logFile).use { fis -> zipOut.addFile(logFile, fis) }
                            // A failure on the native log is only logged, so the main log entry
                            // already written still stays in the archive.
                            try {
                                if (nativeLogFile.exists()) {
                                    FileInputStream(nativeLogFile).use { fis -> zipOut.addFile(nativeLogFile, fis) }
                                    nativeLogFile.delete()
                                }
                            } catch (e: Exception) {
                                Logger.warn(e, "Couldn't back up the native log file ${nativeLogFile.name}")
                            }
                        }
                    }
                } catch (t: Throwable) {
                    Logger.warn(t, "Couldn't back up the log file $filename")
                }
                // Runs whether or not zipping succeeded, so the FileWriter starts a fresh file
                // once the limit is hit.
                logFile.delete()
            }
            return backup
        }

        /**
         * Adds one entry named after the file's simple name and copies the whole stream into it.
         */
        @Throws(IOException::class)
        private fun ZipOutputStream.addFile(file: File, fis: FileInputStream) {
            val zipEntry = ZipEntry(file.name)
            this.putNextEntry(zipEntry)
            fis.transferTo(this)
            this.closeEntry()
        }
    }

    init {
        // runCatching swallows any failure, including the exception from a missing "file"
        // property, so construction still reaches the FileWriter; size defaults to "5mb".
        runCatching {
            backupIfNeeded(properties.getOrDefault("size", "5mb"), properties["file"]!!)
        }
    }

    private val writer = FileWriter(properties)

    override fun getRequiredLogEntryValues(): Collection<LogEntryValue> = writer.requiredLogEntryValues

    override fun write(logEntry: LogEntry) {
        writer.write(logEntry)
    }

    override fun flush() {
        writer.flush()
    }

    override fun close() {
        writer.close()
    }
}
