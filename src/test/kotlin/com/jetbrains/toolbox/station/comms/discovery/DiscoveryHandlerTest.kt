/*
 * Checks that DiscoveryHandler bridges an IDE's discovery websocket to DefaultDiscoveryService.
 * Messages from the IDE arrive on a rendezvous channel, and replies are gathered in an unlimited
 * channel. A hello must be answered with a StationHello before the IDE appears in connectionsFlow.
 * Closing the incoming channel ends the session and removes the IDE again.
 */
package com.jetbrains.toolbox.station.comms.discovery

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.StationHello
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.station.comms.services.DefaultDiscoveryService
import java.nio.file.Path
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DiscoveryHandlerTest {
    private val host = object : ServicesServerHostApplication() {
        // Only a socket path is given; the service reports it to IDEs in its hello.
        override val serverSocketPath: Path = Path.of("station.sock")
    }

    @Test
    fun `an IDE's hello on the discovery websocket is answered, and the IDE stays registered until the websocket closes`() = runBlocking<Unit> {
        val service = DefaultDiscoveryService(host, BuildNumber("3.2.0.1"))
        // A rendezvous channel: each send waits until the handler takes the message.
        val fromIde = Channel<DiscoveryMessage>()
        // Unlimited, so the handler's replies never suspend waiting for the test.
        val toIde = Channel<DiscoveryMessage>(Channel.UNLIMITED)
        val client = object : TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage> {
            override val incomingMessages = fromIde
            override suspend fun send(message: DiscoveryMessage) = toIde.send(message)
            override suspend fun close() { fromIde.close() }
        }
        // Like the program's tracker, it holds the IDE's lifecycle item and never returns.
        val tracker = fake<AppLifecycleTracker>("ideDiscoveryConnection" to COROUTINE_SUSPENDED)
        // The handler's work runs in this scope; cancelling it at the end stops whatever is still
        // running.
        val websocket = CoroutineScope(Dispatchers.Default + Job())
        DiscoveryHandler(service, tracker).connected(websocket, client, HttpContext(emptyMap()))

        // An IDE "ide-1" with pid 10 and socket /tmp/ide.sock.
        fromIde.send(IdeHello("ide-1", "IU", "261.1", 10, "/tmp/ide.sock", listOf("/focus")))
        assertIs<StationHello>(withTimeout(10_000) { toIde.receive() })
        // The hello is answered before the connection is published.
        assertEquals(listOf("ide-1"), withTimeout(10_000) { service.connectionsFlow.first { it.isNotEmpty() } }.map { it.connectionId })

        // Closing the incoming channel is how this client signals that the websocket has closed.
        fromIde.close()
        // Passes only once the service's connection list is empty again.
        withTimeout(10_000) { service.connectionsFlow.first { it.isEmpty() } }
        websocket.cancel()
    }
}
