/*
 * Starts the built-in MCP server in a test kernel, then runs this file's own `main` in a child JVM
 * as the stdio proxy and connects an MCP client to the child's standard streams. The child gets
 * the server's port as its only argument and a freshly registered transient access token in its
 * environment. The proxy is started only after the server entity reports Online. The test then
 * checks that the server saw exactly one session, marked as a stdio proxy. Cleanup destroys the
 * child and cancels the shared scope, which also stops the server.
 */
package com.jetbrains.toolbox.feature.mcp.proxy

import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.feature.mcp.server.BuiltInMcpServerState
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServer
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.feature.mcp.server.McpServerSession
import com.jetbrains.toolbox.feature.mcp.server.startMcpServer
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.ClientOptions
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

/** The proxy as an AI application starts it, on the built-in server's port that the test chose. */
fun main(args: Array<String>): Unit = runBlocking { serverMain(args.single().toInt()).join() }

class StdioProxyTest {
  @Test
  fun `the stdio proxy carries an application's MCP session to the built-in server with the token in its environment`() {
    val settings = object : SettingsManager {
      override val settings = MutableStateFlow(SelfSettings(internal = InternalSettings(mcpHub = true)))
      override fun updateSettings(transform: (SelfSettings) -> SelfSettings) { settings.value = transform(settings.value) }
    }
    // Binding port 0 lets the OS pick a free port; the socket is closed at once so the server can
    // bind it.
    val port = ServerSocket(0).use { it.localPort }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val types = listOf(BuiltinMcpServer, BuiltinMcpServerAuth, McpServerSession, McpHost, McpClientConnection, McpClient)
    val kernel = initializeKernel(scope, false, types, Files.createTempDirectory("kernel"))
    var proxy: Process? = null
    try {
      runBlocking(kernel) {
        // The server scope's job is a child of `scope`'s job, so cancelling `scope` in the finally
        // block stops the server too.
        CoroutineScope(kernel + SupervisorJob(scope.coroutineContext.job)).startMcpServer(settings, port)
        withTimeout(10.seconds) {
          // Polls every 20 ms until some server entity is Online, failing after 10 seconds.
          while (BuiltinMcpServer.all().none { it.state is BuiltInMcpServerState.Online }) delay(20)
        }
        // The child runs on the same Java executable and classpath as the test; `StdioProxyTestKt`
        // is the class holding this file's top-level `main`.
        val java = ProcessHandle.current().info().command().get()
        proxy = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.jetbrains.toolbox.feature.mcp.proxy.StdioProxyTestKt", "$port")
          .redirectError(ProcessBuilder.Redirect.INHERIT)
          .apply { environment()["TB_MCP_AUTH_TOKEN"] = BuiltinMcpServerAuth.registerTransient().accessToken }
          .start()
        val mcp = Client(Implementation("app", "1"), ClientOptions())
        withTimeout(30.seconds) {
          // The child's stdout is the client's input and its stdin the client's output, so the MCP
          // session flows through the proxy process.
          mcp.connect(StdioClientTransport(proxy!!.inputStream.asSource().buffered(), proxy!!.outputStream.asSink().buffered()))
        }
        // A single `true` means exactly one server session exists and it came through the proxy.
        assertEquals(listOf(true), McpServerSession.all().map { it.isStdioProxy })
        mcp.close()
      }
    }
    finally {
      proxy?.destroy()
      runBlocking { scope.coroutineContext.job.cancelAndJoin() }
    }
  }
}
