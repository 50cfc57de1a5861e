/*
 * Runs the current runtime's jstack against a process and saves its output to a file. create finds
 * jstack under java.home/bin, returns null if it is absent, and makes a temp directory whose name
 * carries the current local time. withOutputDir and withNameGenerator return copies with one
 * setting swapped. collectThreadDumps creates the directory, runs jstack -l and returns the file,
 * or the failure, as a Result.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.FileUtils
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * A pid of 4242 at 13:05:09 gives "4242_13-05-09_jstack"; two dumps of one process within the same
 * second get the same name.
 */
internal val DEFAULT_NAME_GENERATOR = { processHandle: ProcessHandle ->
    "${processHandle.pid()}_${LocalTime.now().format(
        DateTimeFormatter.ofPattern("HH-mm-ss")
    )}_jstack"
}

internal fun defaultJStackPath(): Path? {
    // An unset java.home yields null, which create treats like a missing jstack.
    val javaHome = System.getProperty("java.home") ?: return null
    val jstackExtension = if (Os.isWindows()) ".exe" else ""
    return javaHome.toPath() / "bin" / "jstack$jstackExtension"
}

internal fun createTempDir(fileUtils: FileUtils): Path =
    fileUtils.createTempDirectory("toolbox-freeze-${LocalDateTime.now().format(
        DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    )}").toOkioPath()

/** Writes a process's thread dump with the runtime's jstack into a file of the output directory. */
class JStackThreadDumper private constructor(
    private val jstack: Path,
    private val outputDir: Path,
    private val nameGenerator: (ProcessHandle) -> String,
) {
    companion object {
        /** Null when this runtime has no jstack. */
        fun create(fileUtils: FileUtils): JStackThreadDumper? {
            val jstack = defaultJStackPath()?.takeIf { FileSystem.SYSTEM.exists(it) } ?: return null
            return JStackThreadDumper(jstack, createTempDir(fileUtils), DEFAULT_NAME_GENERATOR)
        }
    }

    fun withOutputDir(outputDir: Path) = JStackThreadDumper(jstack, outputDir, nameGenerator)

    fun withNameGenerator(nameGenerator: (ProcessHandle) -> String) = JStackThreadDumper(jstack, outputDir, nameGenerator)

    /** @return the dump file, or the failure of jstack */
    fun collectThreadDumps(process: ProcessHandle): Result<Path> = runCatching {
        FileSystem.SYSTEM.createDirectories(outputDir)
        val target = outputDir / nameGenerator(process)
        // Stderr goes into the same file, so after a failure the file holds jstack's error text;
        // waitFor blocks the caller until jstack exits.
        val exitCode = ProcessBuilder(jstack.toString(), "-l", process.pid().toString())
            .redirectErrorStream(true)
            .redirectOutput(target.toFile())
            .start()
            .waitFor()
        // A nonzero exit becomes a failed Result through runCatching, and the partly written file
        // is left in place.
        check(exitCode == 0) { "jstack exited with code $exitCode" }
        target
    }
}
