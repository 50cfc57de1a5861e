/*
 * Reports as locking the processes whose executable path, once normalized, is the directory itself
 * or lies beneath it. Paths are compared by whole segments, so /opt/app2/x is not under /opt/app.
 */
package com.jetbrains.toolbox.platform.os.unix.lock

import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.lock.LockingProcess
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import okio.Path
import okio.Path.Companion.toPath

/** On macOS and Linux a directory is in use while a process runs an executable from inside it. */
class UnixPathLockInspector(private val processLister: ProcessLister) : PathLockInspector {
    override fun getLockingProcesses(directory: Path): List<LockingProcess> =
        processLister.listProcesses()
            .filter { process -> process.executablePath?.let { isUnder(it.toPath(normalize = true), directory.normalized()) } == true }
            .map { LockingProcess(it, fromDirectory = true) }
}

internal fun isUnder(path: Path, directory: Path): Boolean = path == directory || path.startsWith(directory)

/**
 * This is a case-sensitive prefix test on path segments that also requires both paths to have the
 * same root.
 */
private fun Path.startsWith(other: Path): Boolean {
    val segments = segments
    val prefix = other.segments
    // For example, /opt/app/bin/x has the segments [opt, app, bin, x] and begins with [opt, app],
    // so it is under /opt/app.
    return root == other.root && segments.size >= prefix.size && segments.subList(0, prefix.size) == prefix
}
