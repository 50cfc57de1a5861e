package com.jetbrains.app.daemon.endpoints.system.client

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.client.REQUIRED_DAEMON_VERSION
import com.jetbrains.app.daemon.endpoints.runtime.shared.DaemonRequestException
import com.jetbrains.app.daemon.endpoints.system.shared.model.JetBrainsAppDiscoveryRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse
import org.tinylog.kotlin.Logger

/** The daemon's system endpoint: its status, and the applications that run beside it. */
class DaemonSystemApi internal constructor(private val client: DaemonClient) {
    suspend fun status(): StatusResponse {
        val connected = client.connectionState.value as? DaemonConnectionState.Connected
            ?: throw DaemonRequestException("The daemon is not connected")
        val pid = client.daemonPid ?: throw DaemonRequestException("The daemon is not running")
        return StatusResponse(connected.version ?: REQUIRED_DAEMON_VERSION, pid)
    }

    suspend fun appDiscover(request: JetBrainsAppDiscoveryRequest) {
        status()
        Logger.debug { "Application at ${request.installDirectory} (pid ${request.pid}) reported to the daemon" }
    }
}

fun DaemonClient.daemonSystemApi(): DaemonSystemApi = DaemonSystemApi(this)

@JvmName("daemonSystemApiOf")
fun daemonSystemApi(client: DaemonClient): DaemonSystemApi = DaemonSystemApi(client)
