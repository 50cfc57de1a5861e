/*
 * A standalone program that McpUserServerTest starts in a new JVM by its class name
 * EchoMcpServerKt. It serves one MCP session over its standard input and output with a single tool
 * and keeps running until that session closes.
 */
package com.jetbrains.toolbox.feature.mcp.client

import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.StdioServerTransport
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.jsonPrimitive

/** A user's MCP server for the tests: over stdin and stdout, one tool, `echo`, that answers with its `text` argument. */
fun main(): Unit = runBlocking {
  // Declares tool support, with "echo" and version "1" as the implementation's name and version.
  val server = Server(Implementation("echo", "1"), ServerOptions(ServerCapabilities(tools = ServerCapabilities.Tools(false))))
  server.addTool("echo", "Repeats the text") { request ->
    CallToolResult(listOf(TextContent(request.arguments?.get("text")?.jsonPrimitive?.content.orEmpty())))
  }
  // main waits on this, and onClose completes it, so the process exits once the session closes.
  val closed = CompletableDeferred<Unit>()
  server.onClose { closed.complete(Unit) }
  server.createSession(StdioServerTransport(System.`in`.asSource().buffered(), System.out.asSink().buffered()))
  closed.await()
}
