/*
 * Serves OAuth authorization-server metadata and a registration endpoint from a JDK HttpServer on
 * a loopback port, then drives the client functions against it. Discovery for $base/mcp finds the
 * document at the well-known path with /mcp appended. A resource with no such document yields
 * null. Registration sends the client metadata as JSON to the endpoint the metadata names. A
 * refusal surfaces as an OAuthException carrying the HTTP status.
 */
package com.jetbrains.toolbox.platform.oauth

import com.jetbrains.toolbox.platform.http.client.impl.DefaultHttpClientProvider
import com.jetbrains.toolbox.platform.oauth.client.oAuthAuthorizationServerMetadata
import com.jetbrains.toolbox.platform.oauth.client.oAuthRegisterDynamicClient
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthClientMetadata
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthDynamicClientInformation
import com.sun.net.httpserver.HttpServer
import io.ktor.http.Url
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class OAuthDiscoveryTest {
    @Test
    fun `a client is registered at the endpoint the server's metadata names`() = runBlocking {
        // Holds the body of the last registration request so the assertions below can inspect it.
        var registered = ""
        // Port 0 lets the OS pick a free port, which is read back into base.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://localhost:${server.address.port}"
        server.createContext("/.well-known/oauth-authorization-server/mcp") { exchange ->
            val body = """{"issuer":"$base","registration_endpoint":"$base/register"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/register") { exchange ->
            registered = exchange.requestBody.readBytes().decodeToString()
            // Any body containing "bad" is refused with 400 and an OAuth error object. Every other
            // body gets 201 and client id c1.
            val body = if ("bad" in registered) """{"error":"invalid_redirect_uri"}""" else """{"client_id":"c1"}"""
            // body.length equals the byte count here only because both replies are ASCII.
            exchange.sendResponseHeaders(if ("bad" in registered) 400 else 201, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val client = DefaultHttpClientProvider().createClient()
            // The metadata names $base/register, and registration uses that endpoint rather than
            // one built from the base URL.
            val metadata = oAuthAuthorizationServerMetadata(client, Url("$base/mcp"))!!
            assertNull(oAuthAuthorizationServerMetadata(client, Url("$base/other")))

            fun request(redirect: String) = OAuthClientMetadata(listOf(redirect), "app", "https://app.example", "https://app.example/logo.png", emptyList(), "app", "1")
            val information = oAuthRegisterDynamicClient(client, Url(metadata.registrationEndpoint!!), request("http://localhost/callback"))

            assertEquals("c1", OAuthDynamicClientInformation(information).clientId)
            // The redirect URIs go out as a JSON array under the redirect_uris key.
            assertTrue(""""redirect_uris":["http://localhost/callback"]""" in registered)
            val refused = assertFailsWith<OAuthException> {
                oAuthRegisterDynamicClient(client, Url(metadata.registrationEndpoint!!), request("bad"))
            }
            // The exception keeps the status code of the refused reply.
            assertEquals(400, refused.statusCode)
        } finally {
            // stop(0) closes the server without waiting for exchanges still in progress.
            server.stop(0)
        }
    }
}
