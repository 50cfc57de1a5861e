/*
 * Keeps a registry of connected IDEs keyed by connection ID, pairing each connection with the sink
 * used to send messages back to it. newIde registers a connection, answers with a station hello
 * and republishes the connection list; ideDisconnected removes the entry and republishes. Status
 * updates pass through per-ID shared flows that either a subscriber or a producer may create
 * first, so their call order does not matter.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.discovery.StationHello
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

/**
 * Contains the default implementation to keep track of connected IDEs on the Toolbox side.
 */
class DefaultDiscoveryService(
    private val hostApplication: ServicesServerHostApplication,
    private val toolboxVersion: BuildNumber,
) : DiscoveryService {
    /**
     * A later hello with the same ID overwrites the earlier pair, so each ID holds at most one
     * connection.
     */
    private val ideConnections = ConcurrentHashMap<String, Pair<IdeConnection, suspend (DiscoveryMessage) -> Unit>>()
    /**
     * Entries are created lazily by ideStatus or ideStatusUpdate and removed only when their
     * connection disconnects.
     */
    private val ideStatuses = ConcurrentHashMap<String, MutableSharedFlow<IdeStatus>>()
    private val ideConnectionsFlow = MutableStateFlow(emptyList<IdeConnection>())
    override val connectionsFlow: StateFlow<List<IdeConnection>> = ideConnectionsFlow

    private fun getOrCreateStatusFlow(connection: IdeConnection): MutableSharedFlow<IdeStatus> {
        return ideStatuses.getOrPut(connection.connectionId) {
            // A replay of one with DROP_OLDEST keeps only the latest status: late subscribers get
            // the current value, and emitting never suspends.
            MutableSharedFlow(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        }
    }

    override fun ideStatus(connection: IdeConnection): SharedFlow<IdeStatus> {
        return getOrCreateStatusFlow(connection)
    }

    internal suspend fun newIde(hello: IdeHello, messageSink: suspend (DiscoveryMessage) -> Unit): IdeConnection {
        val connection = IdeConnection(
            connectionId = hello.ideId,
            productCode = hello.productCode,
            toolVersion = hello.version,
            pid = hello.pid,
            socketAddress = hello.stationSocketAddress,
            knownSocketPaths = hello.knownEndpoints.toSet(),
            extraInformation = hello.intelliJToolInformation
        )
        // put returns the displaced pair, which is only logged; that connection's status flow
        // stays in place for the new one.
        val previousConnection = ideConnections.put(connection.connectionId, connection to messageSink)
        Logger.info("New IDE discovered: ${connection.productCode}-${connection.toolVersion} pid ${connection.pid}")
        if (previousConnection != null) {
            Logger.info("This connection replaces the previous connection: $previousConnection")
        }

        val hello = StationHello(
            protocolVersion = "2",
            toolboxVersion = "$toolboxVersion",
            knownSocketPaths = hostApplication.knownEndpoints,
            pid = ProcessHandle.current().pid()
        )
        // The reply goes through the sink this IDE registered with, before the connection list is
        // republished.
        messageSink(hello)

        updateConnectedConnections()
        return connection
    }

    internal fun ideDisconnected(hello: IdeConnection) {
        Logger.info("IDE with id ${hello.connectionId} left")
        // compute makes the check and the removal atomic for this key, so a concurrent newIde for
        // the same ID cannot slip in between them.
        ideConnections.compute(hello.connectionId) { _, oldPair ->
            if (oldPair?.first === hello) {
                // remove the entry only if it still holds this same connection, and its status
                // flow with it; a newer connection keeps the flow its subscribers hold
                ideStatuses.remove(hello.connectionId)
                null
            } else {
                oldPair
            }
        }
        updateConnectedConnections()
    }

    internal fun ideStatusUpdate(connection: IdeConnection, status: IdeStatus) {
        val statusFlow = getOrCreateStatusFlow(connection)
        // With this buffer setup tryEmit cannot fail, so its result is ignored.
        statusFlow.tryEmit(status)
    }

    private fun updateConnectedConnections() {
        // Builds a fresh snapshot in map iteration order, not in connection order, so collectors
        // see a new list on each change.
        val newConnections = ideConnections.values.map { it.first }
        Logger.info("Connected tools update: ${newConnections.joinToString()}")
        ideConnectionsFlow.value = newConnections
    }
}
