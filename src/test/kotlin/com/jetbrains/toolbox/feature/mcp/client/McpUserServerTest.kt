package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.feature.mcp.config.CustomStdioServerRequest
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.mcpConfigModule
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.host.mcpHostModule
import com.jetbrains.toolbox.feature.mcp.llm.mcpLlmModule
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionInfoEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionResultContent
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthService
import com.jetbrains.toolbox.platform.xgate.XGateAuthService
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.shell.ShellEnvironment
import fleet.kernel.change
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.Path
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class McpUserServerTest {
  /** Runs [block] in a kernel where the MCP modules run as the program joins them. */
  private fun withMcp(block: suspend CoroutineScope.() -> Unit) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val types = listOf(
      UserMcpServer, CustomStdioServerRequest, RemoteServerAuthConfig, RemoteServerAuthRequest, McpServerTemplate,
      McpHost, McpHostServerLink, McpClientConnection, McpClient, LlmToolEntity, LlmFunctionEntity, LlmFunctionInfoEntity,
    )
    val kernel = initializeKernel(scope, false, types, Files.createTempDirectory("kernel"))
    val shell = object : ShellEnvironment {
      override val path: List<Path> = emptyList()
      override val pathString: String = System.getenv("PATH").orEmpty()
      override suspend fun awaitInitialization() {}
      override fun findExecutable(executable: String): Path? = null
      override fun get(name: String): String? = null
    }
    koinApplication {
      modules(mcpConfigModule, mcpHostModule, mcpClientModule, mcpLlmModule, module {
        single { CoroutineScope(kernel + SupervisorJob(scope.coroutineContext.job)) }
        single { HttpClient(CIO) }
        single<ShellEnvironment> { shell }
        single { fake<OAuthAuthService>() }
        single { fake<XGateAuthService>() }
      })
    }
    try {
      runBlocking(kernel) { withTimeout(60.seconds) { block() } }
    }
    finally {
      runBlocking { scope.coroutineContext.job.cancelAndJoin() }
    }
  }

  @Test
  fun `a stdio server the user adds is started for the chat, and its tool is a chat function that reaches it, whatever other hosts connect`() = withMcp {
    val java = ProcessHandle.current().info().command().get()
    val arguments = listOf("-cp", System.getProperty("java.class.path"), "com.jetbrains.toolbox.feature.mcp.client.EchoMcpServerKt")
    change { CustomStdioServerRequest.new("Echo", null, java, arguments.map { UserArgumentRequest.ValueArgumentRequest(it) }, emptyMap()) }
    while (LlmFunctionEntity.findForId("echo_echo") == null) delay(50)
    val result = checkNotNull(LlmFunctionEntity.findForId("echo_echo")!!.call(buildJsonObject { put("text", "hi") })).updates.single()
    assertEquals(LlmFunctionUpdateEvent.Response(listOf(FunctionResultContent.Text("hi"))), result)

    // Another host (a client of the built-in server) connects to the same server and leaves: the chat keeps its own.
    val other = change { McpHost.new(null) }
    while (McpHostServerLink.hostServerLinks(other).none { it.clientConnection?.let(McpClient::getClient) != null }) delay(50)
    change { other.delete() }
    val again = checkNotNull(LlmFunctionEntity.findForId("echo_echo")!!.call(buildJsonObject { put("text", "again") })).updates.single()
    assertEquals(LlmFunctionUpdateEvent.Response(listOf(FunctionResultContent.Text("again"))), again)
  }
}
