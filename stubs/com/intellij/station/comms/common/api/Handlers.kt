// Stand-in for the station comms library, written from the program's calls: the handlers a station
// server dispatches to by their meta info's endpoint.
package com.intellij.station.comms.common.api

import kotlinx.coroutines.CoroutineScope

/** Every handler the station server serves. */
interface StationServiceRequestHandler

/** Answers one JSON request with one JSON response. */
interface StationRestRequestHandler<Request, Response> : StationServiceRequestHandler {
  val metaInfo: ServiceMetaInfo<Request, Response>

  suspend fun handle(request: Request, context: HttpContext): Response
}

/** Serves a websocket: messages of type [In] arrive, messages of type [Out] go back. */
interface StationWebsocketRequestHandler<In, Out> : StationServiceRequestHandler {
  val metaInfo: ServiceMetaInfo<In, Out>

  /** Called once the websocket is open; [clientScope] is cancelled when it closes. */
  fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<In, Out>, context: HttpContext)
}
