/*
 * Asks libproc for every pid in one call into a fixed array, then reads each pid's executable path
 * into one shared buffer. A process's name is the last segment of that path, or the pid as text
 * when no path is returned.
 */
package com.jetbrains.toolbox.platform.os.mac

import com.jetbrains.toolbox.platform.os.mac.interop.LibProc
import com.jetbrains.toolbox.platform.os.process.ProcessInfo
import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.model.Pid

/** Lists the processes through libproc: all pids, then the executable path of each. */
class MacProcessLister : ProcessLister {
    override fun listProcesses(): List<ProcessInfo> {
        val lib = LibProc.INSTANCE
        val pids = IntArray(MAX_PIDS)
        // The call returns the number of bytes written, not the number of pids, so 2000 bytes
        // means 500 pids.
        val bytes = lib.proc_listpids(PROC_ALL_PIDS, 0, pids, pids.size * Int.SIZE_BYTES)
        if (bytes <= 0) return emptyList()
        // Reusing the buffer works because String copies the bytes before the next proc_pidpath
        // call overwrites them.
        val buffer = ByteArray(PROC_PIDPATHINFO_MAXSIZE)
        // Zero entries in the array are not processes, so they are dropped.
        return pids.take(bytes / Int.SIZE_BYTES).filter { it > 0 }.map { pid ->
            val length = lib.proc_pidpath(pid, buffer, buffer.size)
            val path = if (length > 0) String(buffer, 0, length) else null
            // For example, the path /usr/local/bin/tool gives the name "tool".
            ProcessInfo(Pid(pid.toLong()), path?.substringAfterLast('/') ?: pid.toString(), path)
        }
    }

    private companion object {
        const val PROC_ALL_PIDS = 1
        const val MAX_PIDS = 16384
        const val PROC_PIDPATHINFO_MAXSIZE = 4096
    }
}
