/*
 * Turns HTTP upgrade requests arriving at the factory's path into live WebSocket connections.
 * process checks the Connection and Upgrade headers and answers anything else with 400 and a
 * closed channel. handleHandshake runs Netty's handshake, and only after the handshake future
 * succeeds does it ask handlerFactory for a receiver for the request URI and query parameters. It
 * then wires a WebSocketProtocolHandler into the pipeline behind a frame aggregator, or closes the
 * socket if no receiver is offered.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

import com.jetbrains.toolbox.network.httpServer.HttpRequestDelegator
import com.jetbrains.toolbox.network.httpServer.HttpRequestHandler
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory
import java.net.URI
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class WebSocketHandshakeHandler(
  private val handlerFactory: WebsocketClientFactory
) : HttpRequestHandler {

  override val path: String = handlerFactory.path

  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext) {

    val headers = request.headers()
    val connectionHeader = headers.get(HttpHeaderNames.CONNECTION)
    val upgradeHeader = headers.get(HttpHeaderNames.UPGRADE)
    // Each header must equal its token as a whole, ignoring case, so a Connection value listing
    // several tokens does not count as an upgrade.
    if ("Upgrade".equals(connectionHeader, ignoreCase = true) && "WebSocket".equals(upgradeHeader, ignoreCase = true)) {
      handleHandshake(context, request)
    }
    else {
      context.writeAndFlush(DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.BAD_REQUEST))
        .addListener(ChannelFutureListener.CLOSE)
    }
  }

  private fun handleHandshake(ctx: ChannelHandlerContext, msg: HttpRequest) {
    // Handshake
    val wsFactory = WebSocketServerHandshakerFactory(getWebSocketURL(msg), null, true)
    val handshaker = wsFactory.newHandshaker(msg)
    // A null handshaker means the client asked for a WebSocket version the factory does not
    // support, so an unsupported-version answer is sent instead.
    if (handshaker == null) {
      WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel())
    }
    else {
      // The listener runs once the handshake answer has been written, so the pipeline is rewired
      // only after the client has been told the upgrade succeeded.
      handshaker.handshake(ctx.channel(), msg).addListener {
        if (!it.isSuccess) {
          ctx.channel().close()
          return@addListener
        }
        val channel: Channel = ctx.channel()
        val protocolHandler = WebSocketProtocolHandler(channel)
        val params = QueryStringDecoder(msg.uri())
        // The receiver gets the protocol handler's outlet so it can send text back; null means no
        // endpoint serves this URI.
        val websocketReceiver = handlerFactory.get(URI(msg.uri()), params.parameters(), protocolHandler.outlet)
        if (websocketReceiver != null) {
          websocketReceiver.connected()
          protocolHandler.registerReceiver(websocketReceiver)

          HttpRequestDelegator.replaceDefaultHandler(ctx, protocolHandler)

          // This lookup needs protocolHandler to already be in ctx's pipeline, so it must follow
          // the replacement above.
          val protocolHandlerContext = ctx.pipeline().context(protocolHandler)
          // Placing the aggregator ahead of the protocol handler joins fragmented messages into
          // single frames of at most 180 MiB (188,743,680 bytes), so continuation frames never
          // reach the protocol handler's unsupported-frame branch.
          ctx.pipeline().addBefore(
            protocolHandlerContext.name(),
            "webSocketFrameAggregator",
            WebSocketFrameAggregator(180 * 1024 * 1024)
          )
        }
        else {
          handshaker.close(ctx.channel(), CloseWebSocketFrame(WebSocketCloseStatus.ENDPOINT_UNAVAILABLE))
        }
      }
    }
  }

  private fun getWebSocketURL(msg: HttpRequest): String {
    return "ws://" + msg.headers()[HttpHeaderNames.HOST] + msg.uri()
  }


}
