package com.jetbrains.app.daemon.endpoints.system.client

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.endpoints.runtime.shared.DaemonRequestException
import com.jetbrains.app.daemon.endpoints.system.shared.model.JetBrainsAppDiscoveryRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

/**
 * Stand-in for the daemon's system endpoint: its status, and the applications that run beside it. The daemon program is
 * not part of this tree, so a request is answered once the client is connected to a running daemon: the daemon's
 * process and the version its connection reported (none here), and waits until then.
 */
class DaemonSystemApi internal constructor(private val client: DaemonClient) {
    suspend fun status(): StatusResponse {
        val connected = client.connectionState.filterIsInstance<DaemonConnectionState.Connected>().first()
        val pid = client.daemonPid ?: throw DaemonRequestException("The daemon is not running")
        return StatusResponse(connected.version, pid)
    }

    suspend fun appDiscover(request: JetBrainsAppDiscoveryRequest) {
        status()
        Logger.debug { "Application at ${request.installDirectory} (pid ${request.pid}) reported to the daemon" }
    }
}

fun DaemonClient.daemonSystemApi(): DaemonSystemApi = DaemonSystemApi(this)

@JvmName("daemonSystemApiOf")
fun daemonSystemApi(client: DaemonClient): DaemonSystemApi = DaemonSystemApi(client)
