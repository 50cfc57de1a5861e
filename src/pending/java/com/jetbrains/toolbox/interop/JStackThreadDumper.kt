package com.jetbrains.toolbox.interop

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.FileUtils
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Gives a name like "1234_14-05-09_jstack". Two dumps of one pid in the same second get the same
 * name.
 */
internal val DEFAULT_NAME_GENERATOR = { processHandle: ProcessHandle ->
    "${processHandle.pid()}_${LocalTime.now().format(
        DateTimeFormatter.ofPattern("HH-mm-ss")
    )}_jstack"
}

/**
 * Null when java.home is unset. The file is not checked for existence.
 */
internal fun defaultJStackPath(): Path? {
    val javaHome = System.getProperty("java.home") ?: return null
    val jstackExtension = if (Os.isWindows()) ".exe" else ""
    return javaHome.toPath() / "bin" / "jstack$jstackExtension"
}

internal fun createTempDir(fileUtils: FileUtils): Path =
    fileUtils.createTempDirectory("toolbox-freeze-${LocalDateTime.now().format(
        DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    )}").toOkioPath()
