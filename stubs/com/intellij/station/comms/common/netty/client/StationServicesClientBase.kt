// Stand-in for the station comms library, written from the program's calls: a client of the station
// services another process serves on a Unix-domain socket (see NettyServicesServerBase). Each request
// is a JSON POST on its own connection; a websocket is an upgraded connection. The event loop group
// must be able to run NIO domain-socket channels (an NIO group).
package com.intellij.station.comms.common.netty.client

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.StationServiceException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.netty.MAX_CONTENT_LENGTH
import com.intellij.station.comms.common.netty.NettyTypedWebsocket
import com.intellij.station.comms.common.netty.awaitChannel
import com.intellij.station.comms.common.netty.stationJson
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.EventLoopGroup
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.socket.nio.NioDomainSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpRequest
import io.netty.handler.codec.http.DefaultHttpHeaders
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpClientCodec
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator
import io.netty.handler.codec.http.websocketx.WebSocketVersion
import java.net.URI
import java.net.UnixDomainSocketAddress
import kotlinx.coroutines.CompletableDeferred

open class StationServicesClientBase(
  private val socketAddress: UnixDomainSocketAddress,
  private val eventLoopGroup: EventLoopGroup,
) {
  /** Headers sent with every request and websocket handshake. */
  open val extraHeaders: Map<String, String> = emptyMap()

  private suspend fun connect(init: (Channel) -> Unit): Channel {
    val bootstrap = Bootstrap()
      .group(eventLoopGroup)
      .channel(NioDomainSocketChannel::class.java)
      .handler(object : ChannelInitializer<Channel>() {
        override fun initChannel(ch: Channel) = init(ch)
      })
    return try {
      bootstrap.connect(socketAddress).awaitChannel()
    } catch (e: Exception) {
      throw StationServiceException("Can't connect to station services at ${socketAddress.path}", e)
    }
  }

  open suspend fun <Request, Response> request(metaInfo: ServiceMetaInfo<Request, Response>, request: Request): Response {
    val answer = CompletableDeferred<Pair<Int, String>>()
    val channel = connect { ch ->
      ch.pipeline().addLast(HttpClientCodec(), HttpObjectAggregator(MAX_CONTENT_LENGTH), object : SimpleChannelInboundHandler<FullHttpResponse>() {
        override fun channelRead0(ctx: ChannelHandlerContext, msg: FullHttpResponse) {
          answer.complete(msg.status().code() to msg.content().toString(Charsets.UTF_8))
        }

        override fun channelInactive(ctx: ChannelHandlerContext) {
          answer.completeExceptionally(StationServiceException("Station connection closed before an answer to ${metaInfo.endpoint}"))
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
          answer.completeExceptionally(StationServiceException("Station request ${metaInfo.endpoint} failed", cause))
          ctx.close()
        }
      })
    }
    try {
      val body = Unpooled.copiedBuffer(stationJson.encodeToString(metaInfo.requestSerializer, request), Charsets.UTF_8)
      val httpRequest = DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, metaInfo.endpoint, body)
      httpRequest.headers()
        .set(HttpHeaderNames.HOST, "localhost")
        .set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON)
        .setInt(HttpHeaderNames.CONTENT_LENGTH, body.readableBytes())
      extraHeaders.forEach { (name, value) -> httpRequest.headers().set(name, value) }
      channel.writeAndFlush(httpRequest).awaitChannel()
      val (status, text) = answer.await()
      if (status !in 200..299) throw StationHttpException(status, text)
      return stationJson.decodeFromString(metaInfo.responseSerializer, text)
    } finally {
      channel.close()
    }
  }

  /** Opens the websocket service [metaInfo]: its responses arrive, its requests are sent. */
  open suspend fun <Request, Response> websocket(metaInfo: ServiceMetaInfo<Request, Response>): TypedWebsocketClient<Response, Request> {
    val headers = DefaultHttpHeaders()
    extraHeaders.forEach { (name, value) -> headers.set(name, value) }
    val handshaker = WebSocketClientHandshakerFactory.newHandshaker(
      URI("ws://localhost${metaInfo.endpoint}"), WebSocketVersion.V13, null, false, headers, MAX_CONTENT_LENGTH,
    )
    val opened = CompletableDeferred<Unit>()
    var client: NettyTypedWebsocket<Response, Request>? = null
    val channel = connect { ch ->
      val websocket = NettyTypedWebsocket(ch, metaInfo.responseSerializer, metaInfo.requestSerializer)
      client = websocket
      ch.pipeline().addLast(
        HttpClientCodec(),
        HttpObjectAggregator(MAX_CONTENT_LENGTH),
        WebSocketClientProtocolHandler(handshaker),
        WebSocketFrameAggregator(MAX_CONTENT_LENGTH),
        object : ChannelInboundHandlerAdapter() {
          override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
            if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) opened.complete(Unit)
            super.userEventTriggered(ctx, evt)
          }

          override fun channelInactive(ctx: ChannelHandlerContext) {
            opened.completeExceptionally(StationServiceException("Websocket ${metaInfo.endpoint} closed during the handshake"))
            super.channelInactive(ctx)
          }

          @Suppress("OVERRIDE_DEPRECATION")
          override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            opened.completeExceptionally(StationServiceException("Websocket ${metaInfo.endpoint} failed", cause))
            super.exceptionCaught(ctx, cause)
          }
        },
        websocket.frameHandler,
      )
    }
    try {
      opened.await()
    } catch (e: Throwable) {
      channel.close()
      throw e
    }
    return client!!
  }
}
