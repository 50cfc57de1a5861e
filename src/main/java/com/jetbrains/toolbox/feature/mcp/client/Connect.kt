package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.toolbox.ex.io.PersistentBuffer
import com.jetbrains.toolbox.shell.ShellEnvironment
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.SseClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.StreamableHttpClientTransport
import io.modelcontextprotocol.kotlin.sdk.types.Resource
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

/**
 * Starts the server's process (the command looked up on the user's shell PATH) and speaks MCP over its stdin and
 * stdout; what it writes to stderr is handed to [onErrorOutput], all of it so far each time. The process ends
 * with the connection.
 */
internal fun CoroutineScope.connectStdio(
  shellEnvironment: ShellEnvironment,
  client: Client,
  config: McpServerConfig.Stdio,
  connection: CompletableDeferred<in Unit>,
  onErrorOutput: suspend (PersistentBuffer) -> Unit,
): Job = launch(Dispatchers.IO) {
  shellEnvironment.awaitInitialization()
  val executable = shellEnvironment.findExecutable(config.command)?.toString() ?: config.command
  val builder = ProcessBuilder(listOf(executable) + config.args)
  config.workingDirectory?.let { builder.directory(File(it)) }
  builder.environment()["PATH"] = shellEnvironment.pathString
  builder.environment().putAll(config.env)
  val process = try {
    builder.start()
  } catch (t: Throwable) {
    connection.completeExceptionally(t)
    return@launch
  }
  try {
    launch {
      val outputs = Channel<PersistentBuffer>(Channel.CONFLATED)
      launch { for (current in outputs) onErrorOutput(current) }
      var output = PersistentBuffer.EMPTY
      process.errorStream.bufferedReader().forEachLine { line ->
        output = output.append(line + "\n")
        val current = output
        outputs.trySend(current)
      }
      outputs.close()
    }
    val transport = StdioClientTransport(process.inputStream.asSource().buffered(), process.outputStream.asSink().buffered())
    connect(client, transport, connection)
  } finally {
    process.destroy()
  }
}

/** Connects to a remote server over the configured transport, sending the access token as a bearer token. */
internal fun CoroutineScope.connectRemote(
  httpClient: HttpClient,
  client: Client,
  config: McpServerConfig.Remote,
  connection: CompletableDeferred<in Unit>,
): Job = launch {
  val requestBuilder: HttpRequestBuilder.() -> Unit = { config.accessToken?.let { bearerAuth(it) } }
  val transport = when (config.transport) {
    McpRemoteServerTransport.SHTTP -> StreamableHttpClientTransport(httpClient, config.url, null, requestBuilder)
    McpRemoteServerTransport.SSE -> SseClientTransport(httpClient, config.url, null, requestBuilder)
  }
  connect(client, transport, connection)
}

/** Keeps the client's resources and tools up to date with the listings until cancelled. */
internal suspend fun McpClient.useListings(
  resources: ReceiveChannel<List<Resource>>,
  tools: ReceiveChannel<List<Tool>>,
): Nothing = coroutineScope {
  setResourcesFrom(resources)
  setToolsFrom(tools)
  awaitCancellation()
}
