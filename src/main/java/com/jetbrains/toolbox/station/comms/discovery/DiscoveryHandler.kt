/*
 * Serves the discovery websocket through which IDEs announce themselves. Messages are read in
 * order. A hello registers the IDE with the discovery service and holds a lifecycle connection.
 * Status messages are forwarded for that IDE. The registration is withdrawn when the stream ends,
 * with the connection variable carrying the IDE from the loop to that cleanup.
 */
package com.jetbrains.toolbox.station.comms.discovery

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.station.comms.services.DefaultDiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** The discovery websocket: messages both ways are [DiscoveryMessage]s. */
object DiscoveryMetaInfo : KotlinServiceMetaInfo<DiscoveryMessage, DiscoveryMessage>(DiscoveryMessage.serializer(), DiscoveryMessage.serializer()) {
    override val endpoint: String = "/discovery"
}

/**
 * Serves `/discovery`: an IDE says [IdeHello] and gets the station's hello back, then reports [IdeStatus]es; the
 * IDE counts as connected until its websocket closes.
 */
class DiscoveryHandler(
    private val discoveryService: DefaultDiscoveryService,
    private val appLifecycleTracker: AppLifecycleTracker,
) : StationWebsocketRequestHandler<DiscoveryMessage, DiscoveryMessage> {
    override val metaInfo = DiscoveryMetaInfo

    override fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>, context: HttpContext) {
        // The read loop runs in the client's scope, so it stops when the websocket closes, and the
        // finally block then runs.
        clientScope.launch {
            var connection: IdeConnection? = null
            try {
                // A status that arrives before any hello finds no connection and is dropped.
                for (message in client.incoming) {
                    when (message) {
                        is IdeHello -> {
                            // Held while the IDE's websocket lasts: the client scope ends with it.
                            clientScope.launch { appLifecycleTracker.ideDiscoveryConnection(message.pid) }
                            // The service gets a reply function that sends through this client, so
                            // its answers reach the IDE on the same websocket.
                            connection = discoveryService.newIde(message) { client.send(it) }
                        }
                        is IdeStatus -> connection?.let { discoveryService.ideStatusUpdate(it, message) }
                        else -> Logger.warn("Unexpected discovery message: $message")
                    }
                }
            } finally {
                // Runs whether the loop ends normally, fails or is cancelled. Nothing is reported
                // if no hello arrived.
                connection?.let { discoveryService.ideDisconnected(it) }
            }
        }
    }
}
