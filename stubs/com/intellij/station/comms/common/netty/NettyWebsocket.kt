// Stand-in for the station comms library, written from the program's calls: the Netty plumbing both
// station ends share (JSON format, future awaiting, a websocket carrying typed JSON messages).
package com.intellij.station.comms.common.netty

import com.intellij.station.comms.common.api.TypedWebsocketClient
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketFrame
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.Channel as MessageChannel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

internal val stationJson = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
}

internal const val MAX_CONTENT_LENGTH = 64 * 1024 * 1024

internal suspend fun ChannelFuture.awaitChannel(): Channel = suspendCancellableCoroutine { cont ->
  addListener { future ->
    if (future.isSuccess) cont.resume(channel()) else cont.resumeWithException(future.cause())
  }
}

/** A websocket on [channel]: text frames hold one JSON message each. */
internal class NettyTypedWebsocket<In, Out>(
  private val channel: Channel,
  private val inSerializer: KSerializer<In>,
  private val outSerializer: KSerializer<Out>,
) : TypedWebsocketClient<In, Out> {
  private val messages = MessageChannel<In>(MessageChannel.UNLIMITED)

  override val incomingMessages: ReceiveChannel<In> get() = messages

  override suspend fun send(message: Out) {
    channel.writeAndFlush(TextWebSocketFrame(stationJson.encodeToString(outSerializer, message))).awaitChannel()
  }

  override suspend fun close() {
    if (channel.isActive) {
      channel.writeAndFlush(CloseWebSocketFrame()).awaitChannel()
    }
    channel.close().awaitChannel()
  }

  /** Goes last in the pipeline, after the frames are whole. */
  val frameHandler = object : SimpleChannelInboundHandler<WebSocketFrame>() {
    override fun channelRead0(ctx: ChannelHandlerContext, frame: WebSocketFrame) {
      when (frame) {
        is TextWebSocketFrame -> {
          val message = try {
            stationJson.decodeFromString(inSerializer, frame.text())
          } catch (e: Exception) {
            Logger.warn(e, "Malformed websocket message dropped")
            return
          }
          messages.trySend(message)
        }
        is PingWebSocketFrame -> ctx.writeAndFlush(PongWebSocketFrame(frame.content().retain()))
        is CloseWebSocketFrame -> ctx.close()
        else -> Unit
      }
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
      messages.close()
      super.channelInactive(ctx)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
      Logger.warn(cause, "Websocket failed")
      messages.close(cause)
      ctx.close()
    }
  }
}
