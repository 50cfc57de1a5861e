package com.jetbrains.toolbox.platform.os.process

import com.jetbrains.toolbox.platform.os.process.model.Pid

/** A running process: its id, its name and, when the OS tells it, the path of its executable. */
data class ProcessInfo(val pid: Pid, val name: String, val executablePath: String?)

/** Lists the processes running on this machine. */
fun interface ProcessLister {
    fun listProcesses(): List<ProcessInfo>
}
