/*
 * Sits at the end of each connection's pipeline and routes each full HTTP request to the handler
 * registered for its exact path. Unknown paths get a 404 status response. Any exception in the
 * pipeline is logged and closes the connection. The companion lets a handler swap this delegator
 * out of the pipeline for another ChannelHandler.
 */
package com.jetbrains.toolbox.network.httpServer

import com.jetbrains.toolbox.network.util.createStatusResponse
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.QueryStringDecoder
import java.net.URI
import org.tinylog.kotlin.Logger

internal class HttpRequestDelegator(handlers: List<HttpRequestHandler>) : ChannelInboundHandlerAdapter() {
    /**
     * With duplicate paths, the last handler in the list wins.
     */
    private val handlers: Map<String, HttpRequestHandler> = handlers.associateBy { it.path }

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        Logger.debug("New request to BuiltInServer")
        // Only aggregated full requests are routed, and any other message is neither answered nor
        // passed further.
        if (msg is FullHttpRequest) {
            Logger.debug("Method: ${msg.method().name()} URI: ${msg.uri()}")
            // Only the path counts, so "/foo?x=1" matches the handler for "/foo". A malformed URI
            // throws here and ends up in exceptionCaught.
            val msgPath = URI(msg.uri()).path
            val handler = handlers[msgPath]
            if (handler == null) {
                Logger.debug("Handler not found for path: $msgPath. Available paths: ${handlers.keys.joinToString(", ")}")
                val status = HttpResponseStatus.NOT_FOUND
                val response = createStatusResponse(status, msg)
                ctx.writeAndFlush(response)
                return
            }

            Logger.debug("Selected handler: ${handler.javaClass.simpleName}")
            // The handler receives the full URI, query included, so it can read parameters, and it
            // is responsible for writing its own response.
            handler.process(QueryStringDecoder(msg.uri()), msg, ctx)
        }
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        // Errors are logged and the channel is closed; no response is written here.
        Logger.warn(cause, "Caught exception during Http request processing")
        ctx.close()
    }

    companion object {
        private val DEFAULT_HANDLER = HttpRequestDelegator::class.java

        fun replaceDefaultHandler(context: ChannelHandlerContext, channelHandler: ChannelHandler) {
            // Finds the first pipeline handler of this class and puts channelHandler in its place
            // under the given name; Netty throws if no such handler is present.
            context.pipeline().replace(DEFAULT_HANDLER, "replacedDefaultHandler", channelHandler)
        }
    }
}
