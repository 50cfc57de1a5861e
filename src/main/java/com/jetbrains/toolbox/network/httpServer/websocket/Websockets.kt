package com.jetbrains.toolbox.network.httpServer.websocket

import java.net.URI

/** Accepts the WebSocket connections to one [path] of the built-in server. */
interface WebsocketClientFactory {
    val path: String

    /** The receiver of a new connection, or null to refuse it. */
    fun get(uri: URI, parameters: Map<String, List<String>>, outlet: WebsocketOutlet): WebsocketReceiver?
}

/** The messages of one WebSocket connection. */
interface WebsocketReceiver {
    fun connected()

    fun receive(message: String)

    fun disconnected()
}

/** Sends text frames to the other end of a WebSocket connection. */
fun interface WebsocketOutlet {
    fun send(msg: String)
}
