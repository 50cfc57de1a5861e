/*
 * Runs DownloadSession.getAsync against a JDK HttpServer on a free loopback port. The server
 * answers /data with the five bytes "hello" and an ETag, and records the Authorization header of
 * each request. The test checks the body, the ETag, the token that was sent, a size limit below
 * the body size, and a 404 for an unregistered path.
 */
package com.jetbrains.toolbox.network

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

class DownloadSessionTest {
    private val authorizations = mutableListOf<String?>()
    /**
     * Port 0 lets the system pick a free port, and base is built from the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/data") { exchange ->
            authorizations += exchange.requestHeaders.getFirst("Authorization")
            val body = "hello".toByteArray()
            exchange.responseHeaders.add("ETag", "\"v1\"")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://${server.address.hostString}:${server.address.port}"
    private val session = DownloadSession(OkHttpClient())

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `a download into memory brings the body and the response headers, within its size limit`() = runBlocking {
        // With -1 the 5-byte body is accepted, the ETag keeps its quotes, and token2 arrives as
        // the Authorization header of the only request so far.
        val (result, bytes) = session.getAsync("$base/data", -1L, token2 = "Bearer abc")
        assertIs<DownloadResult.Downloaded>(result)
        assertEquals("\"v1\"", result.eTag)
        assertEquals("hello", bytes.decodeToString())
        assertEquals(listOf<String?>("Bearer abc"), authorizations)

        // A maximum of 3 bytes is below the 5-byte body, so this download fails; /missing matches
        // no context, so the JDK server answers 404.
        assertIs<DownloadResult.Failed>(session.getAsync("$base/data", expectedSizeMax = 3).first)
        assertEquals(404, (session.getAsync("$base/missing", -1L).first as DownloadResult.Failed).code)
    }
}
