/*
 * Hands an incoming tool-call request to callTool with its server session and returns callTool's
 * result unchanged as the request's reply.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.RequestResult

internal suspend fun callToolRequestHandler(
  serverSession: McpServerSession,
  request: CallToolRequest,
  requestHandlerExtra: RequestHandlerExtra,
): RequestResult {
  val result = callTool(serverSession, request)
  return result
}
