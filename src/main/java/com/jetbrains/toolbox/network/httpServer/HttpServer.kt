package com.jetbrains.toolbox.network.httpServer

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.QueryStringDecoder
import java.net.InetAddress

/** The program's HTTP server on the loopback address, for the tools it talks to. */
interface BuiltInServer {
    val address: InetAddress
    val port: Int
}

/** Where the built-in server listens. */
data class ServerAddress(val host: String, val port: Int)

/** Answers the requests to one [path] of the built-in server; it writes its own response. */
interface HttpRequestHandler {
    val path: String

    fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext)
}
