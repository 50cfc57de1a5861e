package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.ToolboxApplication

/** What the start lock decided this process is: the main instance or a secondary one. */
sealed interface IpcStartResult

/** The main instance: once the program is created it answers the secondary instances. */
interface MainInstance : IpcStartResult {
    fun startIpc(toolboxApplication: ToolboxApplication)
}

/** Unix-domain sockets are not available here, so no IPC can be served. */
class IpcUdsNotSupportedException(cause: Throwable) : Exception("Unix domain sockets are not supported", cause)

/** The lock was ours, but a live main instance answered on the socket. */
class IpcMainInstanceIsAlreadyRunningException(val pid: Long) : Exception("The main instance is already running, pid: $pid")
