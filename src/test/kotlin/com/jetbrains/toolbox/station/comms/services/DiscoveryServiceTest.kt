/*
 * Calls DefaultDiscoveryService directly, without a websocket. It checks the StationHello reply,
 * the status flow kept per connection, and what happens when a second hello with the same IDE id
 * arrives. The reply sender is a lambda that appends to a list, so each answer can be checked as
 * soon as newIde returns.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.discovery.StationHello
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class DiscoveryServiceTest {
    private val host = object : ServicesServerHostApplication() {
        override val serverSocketPath: Path = Path.of("station.sock")
    }

    /**
     * Every hello uses the same id "ide-1"; only the pid changes, so a second call stands for the
     * same IDE reconnecting.
     */
    private fun hello(pid: Long) = IdeHello("ide-1", "IU", "261.1", pid, "/tmp/ide.sock", listOf("/focus"))

    @Test
    fun `an IDE's hello is answered, its statuses are kept, and a replaced connection's disconnect keeps the newer one`() = runBlocking<Unit> {
        val service = DefaultDiscoveryService(host, BuildNumber("3.2.0.1"))
        val sent = mutableListOf<DiscoveryMessage>()

        val first = service.newIde(hello(10)) { sent += it }
        // The reply is already in the list when newIde returns, and is the only message sent.
        val reply = sent.single() as StationHello
        // The station reports protocol version "2" and the build number it was created with.
        assertEquals("2", reply.protocolVersion)
        assertEquals("3.2.0.1", reply.toolboxVersion)
        assertEquals(listOf(first), service.connectionsFlow.value)

        service.ideStatusUpdate(first, IdeStatus(isUiThreadResponsive = false))
        // The status flow gives back the last update for that connection.
        assertEquals(IdeStatus(false), service.ideStatus(first).first())

        // Same id with pid 11, so it replaces the first connection.
        val second = service.newIde(hello(11)) { sent += it }
        val secondStatus = service.ideStatus(second)
        // Disconnecting the replaced connection must leave the newer one, pid 11, in the list.
        service.ideDisconnected(first)
        assertEquals(listOf(11L), service.connectionsFlow.value.map { it.pid })
        service.ideStatusUpdate(second, IdeStatus(isUiThreadResponsive = true))
        // A status flow obtained before the old connection's disconnect still receives the new
        // connection's updates.
        assertEquals(IdeStatus(true), secondStatus.first())
        service.ideDisconnected(second)
        // Once the current connection disconnects, no connections are left.
        assertEquals(emptyList(), service.connectionsFlow.value)
    }
}
