package com.jetbrains.toolbox.feature.mcp.llm

import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionInputParams
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionCallProcess
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.serialization.json.JsonObject

/** A tool of a connected MCP server, offered to the AI chat as a function: a call goes to the server. */
class McpToolFunction(private val client: Client, private val tool: Tool) : LlmFunction {
  override val name: String get() = tool.name
  override val description: String? get() = tool.description
  override val params: FunctionInputParams
    get() = FunctionInputParams(tool.inputSchema.properties ?: JsonObject(emptyMap()), tool.inputSchema.required ?: emptyList())

  override suspend fun call(input: JsonObject): LlmFunctionCallProcess {
    val result = client.callTool(CallToolRequest(CallToolRequestParams(tool.name, input)))
      ?: return LlmFunctionCallProcess.failed("${tool.name} gave no result")
    val text = result.content.filterIsInstance<TextContent>().joinToString("\n") { it.text }
    return if (result.isError == true) LlmFunctionCallProcess.failed(text) else LlmFunctionCallProcess.textResponse(text)
  }
}

/** What a connected server offers the chat: its title, its client and its tools. */
internal data class McpClientData(val title: String, val client: McpClient, val tools: List<Tool>)

/**
 * Each connection of [host] to a user's server once its client has connected (so its tools are known). Other hosts
 * (the built-in server's clients) hold connections to the same servers, with the same tool names.
 */
internal fun McpClientConnection.Companion.getAll(host: McpHost): Flow<McpClientConnection> =
  each(McpClientConnection)
    .filter { McpHostServerLink.hostServerLink(it)?.host?.eid == host.eid && McpClient.getClient(it) != null }
    .asValuesFlow()

/** Collects the flow [block] builds until it ends or the caller is cancelled. */
internal suspend fun CoroutineScope.viaFlow(block: CoroutineScope.() -> Flow<*>) {
  block().collect()
}
