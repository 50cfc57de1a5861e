package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Shell32Util
import java.io.File
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

/** The program's own locations ("Toolbox" under the per-OS data and cache folders). */
object StandardPaths : StandardPathsBase("Toolbox") {
    val tempDir: Path get() = okioTempDir

    @JvmName("homePath") fun getHome(): Path = home

    /** The first file named [name] (with a Windows executable suffix where needed) on PATH. */
    fun findExecutable(name: String): File? {
        val suffixes = if (Os.isWindows) listOf("", ".exe", ".cmd", ".bat") else listOf("")
        return System.getenv("PATH").orEmpty().split(File.pathSeparatorChar).filter { it.isNotBlank() }
            .flatMap { dir -> suffixes.map { File(dir, name + it) } }
            .firstOrNull { it.isFile && it.canExecute() }
    }
}

/** Where the program's log files go. */
val logsDirectory: Path get() = StandardPaths.toolboxDataLocation / "logs"

/** A Windows known folder (e.g. KnownFolders.FOLDERID_ProgramFiles), or null where there is none (or not on Windows). */
fun getKnownFolderPathOrNull(folderId: Guid.GUID): String? =
    if (!Os.isWindows) null else runCatching { Shell32Util.getKnownFolderPath(folderId) }.getOrNull()

/** The executable this process was started from (the launcher, or the java binary when run from a build). */
fun getApplicationExecutable(): Path =
    ProcessHandle.current().info().command().map { it.toPath() }.orElseGet { File(System.getProperty("java.home"), "bin/java").toOkioPath() }
