/*
 * Handles one WebSocket channel after the handshake. Inbound frames pass through channelRead: text
 * is passed to each registered receiver in registration order, pings are answered with pongs, and
 * a close frame closes the channel and notifies receivers. Every other message is released and
 * dropped. Outbound text goes outlet, then sendText, then sendFrame, which writes only while the
 * channel is open.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketFrame
import io.netty.util.ReferenceCountUtil
import java.nio.channels.ClosedChannelException
import kotlin.text.Charsets
import org.tinylog.kotlin.Logger

/**
 * The channel is kept here rather than taken from a context so the outlet can send from outside
 * pipeline callbacks.
 */
class WebSocketProtocolHandler(private val channel: Channel) : ChannelInboundHandlerAdapter() {
  private val receivers = ArrayList<WebsocketReceiver>()
  /**
   * The ChannelFuture from sendText is dropped, so a receiver calling send learns nothing of write
   * failures.
   */
  val outlet: WebsocketOutlet = object : WebsocketOutlet {
    override fun send(msg: String) {
      sendText(msg)
    }
  }

  fun registerReceiver(receiver: WebsocketReceiver) {
    receivers.add(receiver)
  }

  override fun channelRead(context: ChannelHandlerContext, message: Any) {
    when (message) {
      is PongWebSocketFrame -> {
        ReferenceCountUtil.release(message)
      }
      is WebSocketFrame -> {
        if (message is PingWebSocketFrame) {
          // The pong reuses the ping's content buffer, which hands that buffer's ownership to the
          // pong write; the ping is therefore not released here.
          context.channel().writeAndFlush(PongWebSocketFrame(message.content()))
        }
        else if (message is CloseWebSocketFrame) {
          closeFrameReceived(context.channel(), message)
        }
        else if (message is TextWebSocketFrame) {
          // The finally block releases the frame even if a receiver throws; the refCnt check
          // avoids a second release when a receiver has already released it.
          try {
            for (receiver in receivers) {
              receiver.receive(message.text())
            }
          }
          finally {
            if (message.refCnt() > 0) {
              message.release()
            }
          }
        }
        else {
          // The frame is released before throwing so its buffer is not leaked; the exception then
          // reaches exceptionCaught, which only logs it.
          ReferenceCountUtil.release(message)
          throw UnsupportedOperationException(message.javaClass.name + " frame types not supported")
        }
      }
      else -> {
        ReferenceCountUtil.release(message)
      }
    }
  }

  /**
   * On a closed channel the returned future is already failed with ClosedChannelException and
   * nothing is written.
   */
  fun sendFrame(message: ByteBuf, binary: Boolean): ChannelFuture {
    return if (channel.isOpen) channel.writeAndFlush(
      if (binary) BinaryWebSocketFrame(message)
      else TextWebSocketFrame(message)
    )
    else channel.newFailedFuture(ClosedChannelException())
  }

  fun sendText(message: String): ChannelFuture {
    val bytes = message.toByteArray(Charsets.UTF_8)
    val buf = Unpooled.wrappedBuffer(bytes)
    return sendFrame(buf, false)
  }

  private fun closeFrameReceived(channel: Channel, message: CloseWebSocketFrame) {
    channel.close()
    message.release()
    receivers.forEach { receiver -> receiver.disconnected() }
  }

  override fun exceptionCaught(context: ChannelHandlerContext, cause: Throwable) {
    // The exception is only logged; the channel is left open.
    Logger.warn(cause, "Caught exception during Http request processing")
  }
}
