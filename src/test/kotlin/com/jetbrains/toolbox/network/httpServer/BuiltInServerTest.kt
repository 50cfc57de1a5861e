/*
 * Starts BuiltInServerImpl with a list of HttpRequestHandler objects and calls it over HTTP with
 * OkHttp. The first test checks that the server binds to a loopback address, passes a request to
 * the handler whose path matches, and answers 404 for any other path. The second checks that a
 * cross-origin request gets no CORS grant.
 */
package com.jetbrains.toolbox.network.httpServer

import com.jetbrains.toolbox.network.util.createStatusResponse
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.QueryStringDecoder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import okhttp3.OkHttpClient
import okhttp3.Request

class BuiltInServerTest {
    @Test
    fun `the loopback server routes a request by its path and answers 404 elsewhere`() {
        val server = BuiltInServerImpl.start(listOf(object : HttpRequestHandler {
            override val path = "/ping"

            // Reads the first "name" query value, falling back to "nobody", and closes the
            // connection once the answer is flushed.
            override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext) {
                val answer = urlDecoder.parameters()["name"]?.first() ?: "nobody"
                context.writeAndFlush(createStatusResponse(HttpResponseStatus.OK, request, "pong $answer", usePlainText = true))
                    .addListener(ChannelFutureListener.CLOSE)
            }
        }))
        assertTrue(server.address.isLoopbackAddress)
        val client = OkHttpClient()
        val base = "http://${server.address.hostAddress}:${server.port}"

        client.newCall(Request.Builder().url("$base/ping?name=ide").build()).execute().use {
            assertEquals(200, it.code)
            // Only the end of the body is checked, so createStatusResponse may add text before the
            // message.
            assertTrue(it.body.string().endsWith("pong ide"))
        }
        client.newCall(Request.Builder().url("$base/other").build()).execute().use {
            assertEquals(404, it.code)
            assertTrue(it.body.string().contains("404 Not Found"))
        }
    }

    @Test
    fun `a request from a web page of another origin gets no grant to read the answer`() {
        // No handler is registered, so nothing in the server answers /ping here.
        val server = BuiltInServerImpl.start(emptyList())
        val request = Request.Builder().url("http://${server.address.hostAddress}:${server.port}/ping")
            .header("Origin", "https://example.org").build()

        OkHttpClient().newCall(request).execute().use {
            // Without Access-Control-Allow-Origin, a browser showing a page of that other origin
            // will not let the page read the response.
            assertNull(it.header("Access-Control-Allow-Origin"))
        }
    }
}
