package com.jetbrains.app.daemon.client

import com.jetbrains.app.daemon.endpoints.system.client.ws.DaemonSystemWsApi
import kotlinx.coroutines.flow.StateFlow

/**
 * The application's link to the daemon, a separate program of the distribution that keeps running
 * beside it. Closing the client stops watching the daemon; the daemon itself keeps running.
 */
interface DaemonClient : AutoCloseable {
    val connectionState: StateFlow<DaemonConnectionState>

    /** The pid of the daemon process while it is connected. */
    val daemonPid: Long?

    /** The daemon's system websocket endpoint (URIs the OS hands to the daemon for this application). */
    fun systemWsApi(): DaemonSystemWsApi = DaemonSystemWsApi(this)

    companion object {
        /** Starts a client that launches the installed daemon, or else the bundled one, in the background. */
        fun daemonClient(
            debuggerAttachAllowed: Boolean,
            eventsReporters: List<DaemonEventsReporter>,
            extractor: DaemonExtractor,
        ): DaemonClient = DaemonClientImpl(debuggerAttachAllowed, eventsReporters, extractor).also { it.start() }
    }
}
