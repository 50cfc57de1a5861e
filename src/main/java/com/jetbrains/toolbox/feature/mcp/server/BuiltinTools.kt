package com.jetbrains.toolbox.feature.mcp.server

import io.ktor.server.auth.BearerTokenCredential
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import org.tinylog.kotlin.Logger

/** State of the built-in server, as the settings page shows it. */
sealed interface BuiltInMcpServerState {
  data object Offline : BuiltInMcpServerState

  data object Online : BuiltInMcpServerState

  data class Error(val exceptionMessage: String) : BuiltInMcpServerState
}

/** The principal for a bearer token: the registered auth that holds it, or null, which answers 401. */
internal fun bearerAuthentication(credential: BearerTokenCredential): BuiltinMcpServerAuth? =
  BuiltinMcpServerAuth.authorize(credential.token)

/** Tools the program itself serves beside those of the linked servers: none so far. */
internal fun builtinTools(): List<Tool> = emptyList()

/** Answers a call to a tool that no linked server and no built-in tool has with an error result. */
internal fun callBuiltinTool(request: CallToolRequest): CallToolResult =
  CallToolResult(content = listOf(TextContent("Unknown tool: ${request.name}")), isError = true)

/** What the server module always runs, also when the server itself is not started: logs the server's going online. */
internal fun mcpServerModuleBlock(): suspend CoroutineScope.() -> Unit = {
  whenBuiltinServerIsOnline {
    Logger.info { "Builtin MCP server is online" }
    awaitCancellation()
  }
}
