package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class BuiltinMcpServerTest {
  @Test
  fun `the server goes online with its setting and lets in only known tokens`() {
    val settings = object : SettingsManager {
      override val settings = MutableStateFlow(SelfSettings(mcpServerEnabled = true))
      override fun updateSettings(transform: (SelfSettings) -> SelfSettings) { settings.value = transform(settings.value) }
    }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val types = listOf(BuiltinMcpServer, BuiltinMcpServerAuth, McpServerSession, McpHost, McpClientConnection, McpClient)
    val kernel = initializeKernel(scope, false, types, Files.createTempDirectory("kernel"))
    val token = runBlocking(kernel) {
      CoroutineScope(kernel + SupervisorJob(scope.coroutineContext[kotlinx.coroutines.Job])).startMcpServer(settings)
      withTimeout(10.seconds) {
        while (BuiltinMcpServer.all().none { it.state is BuiltInMcpServerState.Online }) delay(20)
      }
      BuiltinMcpServerAuth.registerTransient().accessToken
    }
    val http = HttpClient.newHttpClient()
    fun status(bearer: String?): Int {
      val request = HttpRequest.newBuilder(URI("http://127.0.0.1:3324/sse"))
        .apply { bearer?.let { header("Authorization", "Bearer $it") } }.build()
      return http.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).get().also { it.body().close() }.statusCode()
    }
    try {
      assertEquals(401, status(null))
      assertEquals(401, status("not-a-token"))
      assertEquals(200, status(token))
    }
    finally {
      scope.cancel()
    }
  }
}
