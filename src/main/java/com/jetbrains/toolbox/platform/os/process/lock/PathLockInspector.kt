package com.jetbrains.toolbox.platform.os.process.lock

import com.jetbrains.toolbox.platform.os.process.ProcessInfo
import okio.Path

/** A process that keeps a directory in use; [fromDirectory] marks one whose executable lies in it. */
data class LockingProcess(val process: ProcessInfo, val fromDirectory: Boolean)

/** Finds the processes that keep a directory in use, so that it cannot be removed. */
fun interface PathLockInspector {
    fun getLockingProcesses(directory: Path): List<LockingProcess>
}
