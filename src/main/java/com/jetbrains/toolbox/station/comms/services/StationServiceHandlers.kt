/*
 * Base classes that put an identity check in front of station REST and websocket handlers. Each
 * looks up the calling IDE from the request's id header through the discovery service. It then
 * hands that IDE to the subclass's handle or connected overload, or rejects the caller.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A REST handler that serves only IDEs known to [discoveryService]; others get 403. */
abstract class StationRestServiceHandler<Request, Response>(
    private val discoveryService: DiscoveryService,
) : StationRestRequestHandler<Request, Response> {

    abstract suspend fun handle(request: Request, fromIde: IdeConnection): Response

    /**
     * An unknown IDE ends the call with a 403 before the subclass's handle runs.
     */
    override suspend fun handle(request: Request, context: HttpContext): Response =
        handle(request, discoveryService.getIdeConnectionOrNull(context) ?: throw StationHttpException(403, "Unknown IDE"))
}

/** A websocket handler that serves only IDEs known to [discoveryService]; others are closed at once. */
abstract class StationWebsocketServiceHandler<In, Out>(
    private val discoveryService: DiscoveryService,
) : StationWebsocketRequestHandler<In, Out> {

    abstract fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<In, Out>, fromIde: IdeConnection)

    override fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<In, Out>, context: HttpContext) {
        val ide = discoveryService.getIdeConnectionOrNull(context)
        if (ide == null) {
            // Closing is a suspending call, so it is launched in the client scope, and the
            // subclass's connected is not called for this client.
            clientScope.launch { client.close() }
        } else {
            connected(clientScope, client, ide)
        }
    }
}
