/*
 * Gets the pids from Psapi EnumProcesses and then asks the JVM's ProcessHandle for each process's
 * command path. A process's name is the text after the last backslash, or the pid when there is no
 * path.
 */
package com.jetbrains.toolbox.platform.os.win

import com.jetbrains.toolbox.platform.os.process.ProcessInfo
import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.os.win.interop.Win32Psapi
import com.sun.jna.ptr.IntByReference
import kotlin.jvm.optionals.getOrNull

/** Lists the process ids through Psapi; the executable of each comes from the JVM's process info. */
class WindowsProcessLister : ProcessLister {
    override fun listProcesses(): List<ProcessInfo> {
        val pids = IntArray(MAX_PIDS)
        val needed = IntByReference()
        if (!Win32Psapi.INSTANCE.EnumProcesses(pids, pids.size * Int.SIZE_BYTES, needed)) return emptyList()
        // needed holds bytes, so 800 means 200 pids. Zero entries are dropped.
        return pids.take(needed.value / Int.SIZE_BYTES).filter { it > 0 }.map { pid ->
            val path = ProcessHandle.of(pid.toLong()).getOrNull()?.info()?.command()?.getOrNull()
            ProcessInfo(Pid(pid.toLong()), path?.substringAfterLast('\\') ?: pid.toString(), path)
        }
    }

    private companion object {
        const val MAX_PIDS = 16384
    }
}
