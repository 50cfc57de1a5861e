/*
 * Asks the lock inspector, on the IO dispatcher, which processes hold the directory. An empty
 * answer gives null; otherwise it gives one Running result with each process's pid, name,
 * executable path and fromDirectory.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Path

/** The processes that keep [directory] in use, or null when none does. */
internal suspend fun PathLockInspector.getRunningProcessesOrNull(directory: Path): UninstallResult.Running? =
    withContext(Dispatchers.IO) { getLockingProcesses(directory) }
        .takeIf { it.isNotEmpty() }
        ?.let { processes ->
            UninstallResult.Running(processes.map {
                UninstallResult.Running.Process(it.process.pid, it.process.name, it.process.executablePath, it.fromDirectory)
            })
        }
