/*
 * Hands an incoming resource-read request to readResource with its server session and returns that
 * result unchanged as the request's reply.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.types.RequestResult

internal suspend fun readResourceRequestHandler(
  serverSession: McpServerSession,
  request: ReadResourceRequest,
  requestHandlerExtra: RequestHandlerExtra,
): RequestResult {
  val result = readResource(serverSession, request)
  return result
}
