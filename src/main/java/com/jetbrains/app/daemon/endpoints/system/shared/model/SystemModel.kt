package com.jetbrains.app.daemon.endpoints.system.shared.model

import kotlinx.serialization.Serializable

/** The daemon's answer to a status request. */
@Serializable
data class StatusResponse(val version: String?, val pid: Long)

/** Tells the daemon where an application of this machine is installed and which process runs it. */
@Serializable
class JetBrainsAppDiscoveryRequest private constructor(val installDirectory: String, val pid: Long) {
    class Builder {
        var installDirectory: String = ""
        var pid: Long = 0
    }

    companion object {
        operator fun invoke(block: Builder.() -> Unit): JetBrainsAppDiscoveryRequest =
            Builder().apply(block).let { JetBrainsAppDiscoveryRequest(it.installDirectory, it.pid) }
    }
}
