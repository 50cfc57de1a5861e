package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.TypedWebsocketClient
import io.netty.channel.EventLoopGroup
import java.net.UnixDomainSocketAddress

/** Calls the services of one connected IDE. */
interface StationServicesClientToIde {
    val ideConnection: IdeConnection
    suspend fun <Request, Response> request(metaInfo: ServiceMetaInfo<Request, Response>, request: Request): Response
    suspend fun <Request, Response> websocket(metaInfo: ServiceMetaInfo<Request, Response>): TypedWebsocketClient<Response, Request>
}

/** Makes clients to connected IDEs. */
interface StationServicesClientProvider {
    fun clientFor(connection: IdeConnection): StationServicesClientToIde
}

/** Clients over each IDE's Unix-domain socket, on the program's (NIO) event loop group. */
class ToolboxStationServicesClientProvider(
    private val eventLoopGroup: EventLoopGroup,
    private val discoveryService: DiscoveryService,
) : StationServicesClientProvider {
    override fun clientFor(connection: IdeConnection): StationServicesClientToIde =
        IdeServicesClient(connection, this, UnixDomainSocketAddress.of(connection.socketAddress), eventLoopGroup)

    /** The IDE's current connection, or null once it has gone. */
    fun findConnection(connection: IdeConnection): IdeConnection? =
        discoveryService.connectionsFlow.value.firstOrNull { it.connectionId == connection.connectionId }
}

/** Knows no IDE: for a program without a station server. */
class DiscoveryServiceStub : DiscoveryService {
    override val connectionsFlow = kotlinx.coroutines.flow.MutableStateFlow(emptyList<IdeConnection>())
    override fun ideStatus(connection: IdeConnection) = kotlinx.coroutines.flow.MutableSharedFlow<com.intellij.station.comms.common.discovery.IdeStatus>()
}

/** Reaches no IDE: for a program without a station server. */
class ClientProviderStub : StationServicesClientProvider {
    override fun clientFor(connection: IdeConnection): StationServicesClientToIde =
        throw com.intellij.station.comms.common.StationServiceException("No station services in this program")
}
