package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.feature.mcp.config.CustomStdioServerRequest
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument.ValueArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.config.mcpConfigModule
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.host.mcpHostModule
import com.jetbrains.toolbox.feature.mcp.llm.mcpLlmModule
import com.jetbrains.toolbox.feature.mcp.ui.components.LocalCustomServerCardViewModel
import com.jetbrains.toolbox.feature.mcp.ui.components.RemoteCustomServerCardViewModel
import com.jetbrains.toolbox.feature.mcp.ui.components.TrailingAction
import com.jetbrains.toolbox.feature.mcp.ui.components.addCustomServer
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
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
    // Closed at the end, as the modules' singles (and their started handlers) stay with the shared module objects otherwise.
    val koin = koinApplication {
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
      koin.close()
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

  @Test
  fun `Create in the Servers tab's custom-server dialog adds the stdio or remote server its view model holds`() = withMcp {
    val dialogScope = CoroutineScope(Job())
    try {
      val local = LocalCustomServerCardViewModel(dialogScope).apply { command.value = "my-mcp" }
      (local.arguments.first { it.isNotEmpty() }.single().trailingAction as TrailingAction.Add)()
      local.arguments.first { it.size == 2 }[0].state.value = "--stdio"
      local.environmentVars.first { it.isNotEmpty() }.single().apply { keyState.value = "TOKEN"; valState.value = "t" }
      val remote = RemoteCustomServerCardViewModel().apply { url.value = "http://127.0.0.1:1/mcp" }
      change { addCustomServer("Local", local); addCustomServer("", remote) }
      while (UserMcpServer.all().size < 2) delay(50)
      assertEquals(
        setOf(
          "Local" to UserMcpServerConfig.StdioConfig(null, "my-mcp", listOf(ValueArgument("--stdio")), mapOf("TOKEN" to ValueArgument("t"))),
          null to UserMcpServerConfig.RemoteConfig("http://127.0.0.1:1/mcp"),
        ),
        UserMcpServer.all().map { it.title to it.serverConfig }.toSet(),
      )
    }
    finally {
      dialogScope.cancel()
    }
  }
}
