// Stand-in for the station comms library, written from the program's calls: the station server.
// HTTP/1.1 on Netty over the host's Unix-domain socket; each handler is served at its meta info's
// endpoint: a REST handler takes a JSON POST body and answers JSON, a websocket handler gets the
// upgraded connection carrying one JSON message per text frame.
package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.netty.MAX_CONTENT_LENGTH
import com.intellij.station.comms.common.netty.NettyTypedWebsocket
import com.intellij.station.comms.common.netty.stationJson
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioServerDomainSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

open class NettyServicesServerBase(
  handlers: List<StationServiceRequestHandler>,
  private val hostApplication: ServicesServerHostApplication,
) : AutoCloseable {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val handlersByEndpoint: Map<String, StationServiceRequestHandler> = handlers.associateBy { it.endpoint() }
  private val group = MultiThreadIoEventLoopGroup(NioIoHandler.newFactory())
  private val serverChannel: Channel

  init {
    val path = hostApplication.serverSocketPath
    path.parent?.let { Files.createDirectories(it) }
    // a socket file left by an earlier run would make the bind fail
    Files.deleteIfExists(path)
    serverChannel = ServerBootstrap()
      .group(group)
      .channel(NioServerDomainSocketChannel::class.java)
      .childHandler(object : ChannelInitializer<Channel>() {
        override fun initChannel(ch: Channel) {
          ch.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(MAX_CONTENT_LENGTH), RequestHandler())
        }
      })
      .bind(UnixDomainSocketAddress.of(path))
      .sync()
      .channel()
    hostApplication.knownEndpoints = handlersByEndpoint.keys.toList()
    Logger.info("Station server listening at $path with endpoints ${handlersByEndpoint.keys}")
  }

  override fun close() {
    serverChannel.close().syncUninterruptibly()
    group.shutdownGracefully()
    scope.cancel()
    Files.deleteIfExists(hostApplication.serverSocketPath)
  }

  private fun StationServiceRequestHandler.endpoint(): String = when (this) {
    is StationRestRequestHandler<*, *> -> metaInfo.endpoint
    is StationWebsocketRequestHandler<*, *> -> metaInfo.endpoint
    else -> error("Unknown station handler $this")
  }

  private inner class RequestHandler : SimpleChannelInboundHandler<FullHttpRequest>() {
    override fun channelRead0(ctx: ChannelHandlerContext, request: FullHttpRequest) {
      val path = QueryStringDecoder(request.uri()).path()
      val context = HttpContext(request.headers().associate { it.key to it.value })
      when (val handler = handlersByEndpoint[path]) {
        null -> respond(ctx, HttpResponseStatus.NOT_FOUND, "No service at $path")
        is StationWebsocketRequestHandler<*, *> -> {
          if (request.headers().containsValue(HttpHeaderNames.UPGRADE, HttpHeaderValues.WEBSOCKET, true)) {
            upgrade(ctx, request, handler, context)
          } else {
            respond(ctx, HttpResponseStatus.BAD_REQUEST, "$path is a websocket service")
          }
        }
        is StationRestRequestHandler<*, *> -> {
          val body = request.content().toString(Charsets.UTF_8)
          scope.launch { serveRest(ctx, handler, body, context) }
        }
        else -> respond(ctx, HttpResponseStatus.NOT_FOUND, "No service at $path")
      }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
      Logger.warn(cause, "Station connection failed")
      ctx.close()
    }
  }

  private suspend fun <Request, Response> serveRest(
    ctx: ChannelHandlerContext,
    handler: StationRestRequestHandler<Request, Response>,
    body: String,
    context: HttpContext,
  ) {
    val metaInfo = handler.metaInfo
    val request = try {
      stationJson.decodeFromString(metaInfo.requestSerializer, body)
    } catch (e: Exception) {
      respond(ctx, HttpResponseStatus.BAD_REQUEST, "Malformed request: ${e.message}")
      return
    }
    try {
      val response = handler.handle(request, context)
      respond(ctx, HttpResponseStatus.OK, stationJson.encodeToString(metaInfo.responseSerializer, response), json = true)
    } catch (e: StationHttpException) {
      respond(ctx, HttpResponseStatus.valueOf(e.code), e.message ?: "")
    } catch (e: Exception) {
      Logger.error(e, "Station service ${metaInfo.endpoint} failed")
      respond(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, e.message ?: e.toString())
    }
  }

  private fun <In, Out> upgrade(
    ctx: ChannelHandlerContext,
    request: FullHttpRequest,
    handler: StationWebsocketRequestHandler<In, Out>,
    context: HttpContext,
  ) {
    val location = "ws://localhost${request.uri()}"
    val handshaker = WebSocketServerHandshakerFactory(location, null, true, MAX_CONTENT_LENGTH).newHandshaker(request)
    if (handshaker == null) {
      WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel())
      return
    }
    val channel = ctx.channel()
    val metaInfo = handler.metaInfo
    val client = NettyTypedWebsocket(channel, metaInfo.requestSerializer, metaInfo.responseSerializer)
    handshaker.handshake(channel, request).addListener { future ->
      if (!future.isSuccess) {
        Logger.warn(future.cause(), "Websocket handshake at ${metaInfo.endpoint} failed")
        channel.close()
        return@addListener
      }
      val pipeline = channel.pipeline()
      pipeline.remove(RequestHandler::class.java)
      pipeline.addLast(WebSocketFrameAggregator(MAX_CONTENT_LENGTH), client.frameHandler)
      val clientScope = CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job]))
      channel.closeFuture().addListener { clientScope.cancel() }
      handler.connected(clientScope, client, context)
    }
  }

  private fun respond(ctx: ChannelHandlerContext, status: HttpResponseStatus, body: String, json: Boolean = false) {
    val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(body, Charsets.UTF_8))
    response.headers()
      .set(HttpHeaderNames.CONTENT_TYPE, if (json) HttpHeaderValues.APPLICATION_JSON else HttpHeaderValues.TEXT_PLAIN)
      .setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes())
    ctx.writeAndFlush(response)
  }
}
