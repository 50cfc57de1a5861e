/*
 * Builds the process list from /proc, where each directory named by a number is a process id. A
 * process's name comes from its comm file and its executable path from the target of its exe link.
 * Entries whose name cannot be read are dropped, and a failed exe lookup only leaves the path
 * null.
 */
package com.jetbrains.toolbox.platform.os.linux

import com.jetbrains.toolbox.platform.os.process.ProcessInfo
import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.model.Pid
import okio.FileSystem
import okio.Path.Companion.toPath

/** Reads the processes from /proc: the name from `comm`, the executable from the `exe` link. */
class LinuxProcessLister(private val fileSystem: FileSystem) : ProcessLister {
    override fun listProcesses(): List<ProcessInfo> {
        val proc = "/proc".toPath()
        // If /proc cannot be listed, the result is an empty list rather than an exception.
        val entries = runCatching { fileSystem.list(proc) }.getOrElse { return emptyList() }
        return entries.mapNotNull { dir ->
            val pid = dir.name.toLongOrNull() ?: return@mapNotNull null
            // A process that exits between the listing and this read fails here and is skipped.
            val name = runCatching { fileSystem.read(dir / "comm") { readUtf8().trim() } }.getOrNull() ?: return@mapNotNull null
            val exe = runCatching { fileSystem.metadata(dir / "exe").symlinkTarget?.toString() }.getOrNull()
            ProcessInfo(Pid(pid), name, exe)
        }
    }
}
