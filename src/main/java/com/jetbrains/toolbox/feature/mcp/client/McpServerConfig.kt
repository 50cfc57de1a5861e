package com.jetbrains.toolbox.feature.mcp.client

import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.RequestResult
import io.modelcontextprotocol.kotlin.sdk.types.Resource
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import kotlinx.serialization.Serializable

/** How a remote server is spoken to: streamable HTTP or the older HTTP with server-sent events. */
@Serializable
enum class McpRemoteServerTransport { SHTTP, SSE }

/** A server as a connection reaches it, with every argument resolved for one host. */
sealed interface McpServerConfig {
  data class Stdio(
    val command: String,
    val args: List<String>,
    val env: Map<String, String>,
    val workingDirectory: String?,
  ) : McpServerConfig

  data class Remote(
    val url: String,
    val transport: McpRemoteServerTransport,
    val accessToken: String?,
  ) : McpServerConfig
}

/** Why a connection attempt failed. */
sealed interface McpClientConnectionError {
  val message: String

  data class Error(override val message: String) : McpClientConnectionError

  /** The server answered 401: the user has to authorize again. */
  data class AuthorizationError(override val message: String) : McpClientConnectionError
}

/** A remote server refused the connection as unauthorized. */
class McpAuthorizationError(cause: Throwable) : Exception(cause.message, cause)

/** A resource of one connected server, as a host sees it. */
data class McpClientResource(val client: McpClient, val resource: Resource) {
  suspend fun readResource(request: ReadResourceRequest): RequestResult? =
    client.client.readResource(ReadResourceRequest(ReadResourceRequestParams(uri = resource.uri, meta = request.params.meta)))
}

/** A tool of one connected server, as a host sees it. */
data class McpClientTool(val client: McpClient, val tool: Tool) {
  suspend fun callTool(request: CallToolRequest): CallToolResult? =
    client.client.callTool(CallToolRequest(request.params.copy(name = tool.name)))
}
