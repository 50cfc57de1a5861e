package com.jetbrains.app.daemon.endpoints.ssh.client

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.endpoints.runtime.shared.DaemonRequestException
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandResponse

/**
 * Stand-in for the daemon's SSH endpoint. The daemon program is not part of this tree, so every request fails with
 * [DaemonRequestException]; the program's SSH then runs in-process (the default, unless the internal
 * "daemon SSH client" setting is on).
 */
class SSHApi internal constructor(private val client: DaemonClient) {
    suspend fun connect(request: ConnectRequest): ConnectResponse = unavailable()

    suspend fun executeCommand(request: ExecuteCommandRequest): ExecuteCommandResponse = unavailable()

    suspend fun closeInput(request: CloseInputRequest): Unit = unavailable()

    suspend fun terminateCommand(request: TerminateCommandRequest): TerminateCommandResponse = unavailable()

    private fun unavailable(): Nothing =
        throw DaemonRequestException("The daemon (pid ${client.daemonPid}) offers no SSH endpoint")
}

fun DaemonClient.daemonSshApi(): SSHApi = SSHApi(this)

@JvmName("daemonSshApiOf")
fun daemonSshApi(client: DaemonClient): SSHApi = SSHApi(client)
