/*
 * Registers a Koin module whose eagerly started job creates a user MCP host entity and, for each
 * McpClientConnection that host's flow emits, builds one LlmToolEntity holding one
 * LlmFunctionEntity per tool of that client. The tool entities stay in use until the coroutine
 * that built them is cancelled. Because mapLatest cancels that coroutine when a newer connection
 * arrives, the published tools follow the latest connection.
 */
package com.jetbrains.toolbox.feature.mcp.llm

import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.feature.mcp.host.McpHostPresentation
import com.jetbrains.toolbox.feature.mcp.host.userMcpServer
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionInfoEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolEntity
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

val mcpLlmModule: Module = module {
  // createdAtStart makes Koin launch the job as soon as the module loads rather than on the first
  // lookup.
  single<Job>(named("mcpLlmCoroutines"), createdAtStart = true) {
    get<CoroutineScope>().createLlmToolsForConfiguredMcpServers()
  }
}

@OptIn(ExperimentalCoroutinesApi::class)
private fun CoroutineScope.createLlmToolsForConfiguredMcpServers(): Job = launch {
  val userHostEntity = change {
    McpHost.new(null).apply {
      setPresentation(McpHostPresentation("Toolbox AI Chat", JetBrainsImageKeys.toolbox))
    }
  }
  useEntity(userHostEntity) {
    viaFlow {
      McpClientConnection.getAll(userHostEntity)
        .mapLatest(McpClientConnection::clientData)
        .mapLatest { data ->
          data?.let { it ->
            createLlmTools(it)
          }
        }
    }
  }
}

private fun McpClientConnection.clientData(): McpClientData? {
  // When this connection has no client, the data is null and no tools are built.
  val client = McpClient.getClient(this) ?: return null
  val server = userMcpServer()
  val title = server?.title
    ?: checkNotNull(client.client.serverVersion).name
  val tools = client.tools
  return McpClientData(title, client, tools)
}

private suspend fun createLlmTools(data: McpClientData) {
  val (title, client, tools) = data
  try {
    val llmTools = change {
      LlmToolEntity.new(title).also {
        tools.forEach { ft->
          LlmFunctionEntity.new(
            id = client.toolNamePrefix + ft.name,
            function = McpToolFunction(client.client, ft),
            info = LlmFunctionInfoEntity.new(it, ft.name, ft.description)
          )
        }
      }
    }

    // Keep the tool entities alive until this coroutine is cancelled
    useEntity(llmTools) {
      awaitCancellation()
    }
  } catch (e: Throwable) {
    // On cancellation this rethrows instead of logging, so the normal end of awaitCancellation is
    // not reported as a failure.
    currentCoroutineContext().ensureActive()
    Logger.error(e, "Failed to update MCP tools")
  }
}
