package com.jetbrains.toolbox.platform.os.win.lock

import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.lock.LockingProcess
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * On Windows a directory is in use while a process runs an executable from inside it. Paths are
 * compared without regard to case, after resolving the directory as the file system sees it.
 */
class WindowsPathLockInspector(
    private val processLister: ProcessLister,
    private val fileSystem: FileSystem,
) : PathLockInspector {
    override fun getLockingProcesses(directory: Path): List<LockingProcess> {
        val dir = (runCatching { fileSystem.canonicalize(directory) }.getOrNull() ?: directory).toString().lowercase().trimEnd('\\', '/')
        return processLister.listProcesses()
            .filter { process ->
                val exe = process.executablePath?.toPath(normalize = true)?.toString()?.lowercase() ?: return@filter false
                exe == dir || exe.startsWith("$dir\\") || exe.startsWith("$dir/")
            }
            .map { LockingProcess(it, fromDirectory = true) }
    }
}
