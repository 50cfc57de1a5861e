package com.jetbrains.app.daemon.endpoints.system.client.ws

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.endpoints.system.shared.ws.UrlHandlingMessage
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Stand-in for the daemon's system websocket endpoint. The daemon program is not part of this tree and forwards no
 * URIs here (they reach the program through its own command line and IPC), so the channel only stays open while
 * the client is connected.
 */
class DaemonSystemWsApi internal constructor(private val client: DaemonClient) {
    /** Runs [handle] with the URIs sent to the application of process [pid] until the daemon disconnects. */
    suspend fun eventshandleuri(pid: Long, handle: suspend (ReceiveChannel<UrlHandlingMessage>) -> Unit) {
        val channel = Channel<UrlHandlingMessage>(Channel.UNLIMITED)
        coroutineScope {
            launch {
                client.connectionState.first { it == DaemonConnectionState.Disconnected }
                channel.close()
            }
            handle(channel)
            coroutineContext.cancelChildren()
        }
    }
}
