/*
 * Calls services of one IDE over a Unix domain socket, with the transport handled by
 * StationServicesClientBase. Before each request or websocket it asks the provider whether the
 * connection still exists, waiting up to 10 seconds. If the lookup times out or yields null, it
 * throws StationServiceException and does not contact the IDE.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.StationServiceException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.netty.client.StationServicesClientBase
import io.netty.channel.EventLoopGroup
import java.net.UnixDomainSocketAddress
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A [StationServicesClientToIde] client implementation working against an IDE over a specific connection ID.
 *
 * @param provider used to look up whether the IDE connection still exists.
 */
class IdeServicesClient(
    private val connection: IdeConnection,
    private val provider: ToolboxStationServicesClientProvider,
    socketAddress: UnixDomainSocketAddress,
    eventLoopGroup: EventLoopGroup,
) : StationServicesClientBase(socketAddress, eventLoopGroup), StationServicesClientToIde {
    /**
     * No headers are added to requests beyond what the base client sends.
     */
    override val extraHeaders: Map<String, String> = emptyMap()

    override val ideConnection: IdeConnection = connection

    // Fails when the connection cannot be found within the timeout.
    private suspend fun ensureConnectionExists() {
        // The timeout is 10,000 ms; withTimeoutOrNull gives null both on timeout and when
        // findConnection itself returns null, so both lead to the same exception.
        val foundConnection = withTimeoutOrNull(10_000) {
            provider.findConnection(connection)
        }
        if (foundConnection == null) {
            throw StationServiceException("IDE connection for ID ${connection.connectionId}/${connection.productCode}-${connection.toolVersion} is gone")
        }
    }

    override suspend fun <Request, Response> request(
        metaInfo: ServiceMetaInfo<Request, Response>,
        request: Request
    ): Response {
        // This check runs on every call and can add up to ten seconds before the request is sent.
        ensureConnectionExists()
        return super.request(metaInfo, request)
    }

    override suspend fun <Request, Response> websocket(metaInfo: ServiceMetaInfo<Request, Response>): TypedWebsocketClient<Response, Request> {
        // The same existence check guards opening a websocket as guards a single request.
        ensureConnectionExists()
        return super.websocket(metaInfo)
    }
}
