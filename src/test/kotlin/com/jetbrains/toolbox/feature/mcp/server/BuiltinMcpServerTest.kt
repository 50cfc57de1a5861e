/*
 * Runs the built-in MCP server in a test kernel with the MCP hub setting on and checks it from
 * outside as a real client would. Plain HTTP probes on `/sse` check bearer-token checks, and an
 * MCP client over the `/mcp/ws` WebSocket checks the tool calls. Turning the hub setting off must
 * remove every server entity and close the port. The server's lifetime is tied to the shared
 * scope's job, which the finally block cancels together with the Ktor client.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.bearerAuth
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.ClientOptions
import io.modelcontextprotocol.kotlin.sdk.client.WebSocketClientTransport
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import java.net.ConnectException
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.ExecutionException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class BuiltinMcpServerTest {
  private val settings = object : SettingsManager {
    override val settings = MutableStateFlow(SelfSettings(internal = InternalSettings(mcpHub = true)))
    override fun updateSettings(transform: (SelfSettings) -> SelfSettings) { settings.value = transform(settings.value) }
  }
  /**
   * A free port chosen by the OS and released right away so the server can bind it.
   */
  private val port = ServerSocket(0).use { it.localPort }
  private val http = java.net.http.HttpClient.newHttpClient()

  /**
   * Returns the HTTP status of a GET on `/sse`, sending `Authorization: Bearer` only when `bearer`
   * is non-null.
   */
  private fun status(bearer: String?): Int {
    val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/sse"))
      .apply { bearer?.let { header("Authorization", "Bearer $it") } }.build()
    // With an input-stream body the response is handed over as soon as the headers arrive, so the
    // status is known without reading the body; the body is closed right after. Transport failures
    // surface from `get()` wrapped in `ExecutionException`.
    return http.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).get().also { it.body().close() }.statusCode()
  }

  @Test
  fun `with the MCP hub on the server answers MCP requests with a known token, and stops with the hub`() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val types = listOf(BuiltinMcpServer, BuiltinMcpServerAuth, McpServerSession, McpHost, McpClientConnection, McpClient)
    val kernel = initializeKernel(scope, false, types, Files.createTempDirectory("kernel"))
    val client = HttpClient(CIO) { install(WebSockets) }
    try {
      runBlocking(kernel) {
        // The server scope's job is a child of `scope`'s job, so `scope.cancel()` in the finally
        // block also stops the server.
        CoroutineScope(kernel + SupervisorJob(scope.coroutineContext.job)).startMcpServer(settings, port)
        withTimeout(10.seconds) {
          while (BuiltinMcpServer.all().none { it.state is BuiltInMcpServerState.Online }) delay(20)
        }
        val token = BuiltinMcpServerAuth.registerTransient().accessToken
        // No header and an unregistered token are both refused with 401; only the token just
        // registered gets 200.
        assertEquals(401, status(null))
        assertEquals(401, status("not-a-token"))
        assertEquals(200, status(token))

        val mcp = Client(Implementation("test", "1"), ClientOptions())
        withTimeout(10.seconds) {
          // The same token goes as a bearer header on the WebSocket handshake.
          mcp.connect(WebSocketClientTransport(client, "ws://127.0.0.1:$port/mcp/ws") { bearerAuth(token) })
          // The server has no tools, so the list is empty, and calling an unknown name returns an
          // error result rather than throwing.
          assertEquals(emptyList(), checkNotNull(mcp.listTools(ListToolsRequest())).tools)
          val result = checkNotNull(mcp.callTool("no_such_tool", emptyMap()))
          assertEquals(true, result.isError)
          assertEquals("Unknown tool: no_such_tool", assertIs<TextContent>(result.content.single()).text)
        }
        mcp.close()

        // Turning `mcpHub` off through the settings flow is what stops the server; the loop waits
        // until no server entity is left.
        settings.updateSettings { it.copy(internal = it.internal.copy(mcpHub = false)) }
        withTimeout(10.seconds) {
          while (BuiltinMcpServer.all().isNotEmpty()) delay(20)
        }
      }
      // Once the server is gone, nothing listens on the port, so `get()` fails with the
      // `ConnectException` wrapped in an `ExecutionException`.
      val refused = assertFailsWith<ExecutionException> { status(null) }
      assertTrue(refused.cause is ConnectException, refused.toString())
    }
    finally {
      client.close()
      scope.cancel()
    }
  }
}
