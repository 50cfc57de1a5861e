/*
 * Runs one MCP client per McpClientConnection entity. For each connection it opens a stdio or
 * remote transport, waits until that connection completes, takes the first resource and tool
 * listings, creates an McpClient entity from them and passes the listings on to useListings. Any
 * failure is recorded on the connection as an error; an HTTP 401 from a streamable HTTP transport
 * becomes an authorization error. The transport coroutine holds the transport open until it is
 * cancelled, then closes it.
 */
package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.toolbox.shell.ShellEnvironment
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import io.ktor.client.HttpClient
import io.ktor.http.HttpStatusCode
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.ClientOptions
import io.modelcontextprotocol.kotlin.sdk.client.StreamableHttpError
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

private val clientImplementation: Implementation =
    Implementation(
        name = "jetbrains-app-mcp-client",
        version = "3.4.2.80952",
    )

private val clientOptions: ClientOptions = ClientOptions()

private fun newClient(): Client = Client(clientImplementation, clientOptions)

/**
 * Starts one coroutine that runs handleConnection for each McpClientConnection entity through
 * launchOnEach.
 */
fun CoroutineScope.handleConnectionsToServers(httpClient: HttpClient, shellEnvironment: ShellEnvironment): Job =
    launch {
        each(McpClientConnection).launchOnEach { connection ->
            handleConnection(httpClient, shellEnvironment, connection)
        }
    }

private suspend fun handleConnection(
    httpClient: HttpClient,
    shellEnvironment: ShellEnvironment,
    connection: McpClientConnection,
) {
    try {
        connectSafe(httpClient, shellEnvironment, connection)
    } catch (t: Throwable) {
        // Throws here if this coroutine was cancelled, so cancellation is not stored as a
        // connection error.
        currentCoroutineContext().ensureActive()
        // Falls back from the localized message to the plain message to the full stack trace, so
        // the message is never null.
        val message = t.localizedMessage ?: t.message ?: t.stackTraceToString()
        change {
            when (t) {
                is McpAuthorizationError -> connection.setError(McpClientConnectionError.AuthorizationError(message))
                else -> connection.setError(McpClientConnectionError.Error(message))
            }
        }
        Logger.info(t)
    }
}

/**
 * The Nothing return type means this ends only by throwing or by cancellation, and
 * handleConnection handles both.
 */
private suspend fun connectSafe(
    httpClient: HttpClient,
    shellEnvironment: ShellEnvironment,
    connection: McpClientConnection,
): Nothing =
    coroutineScope {
        val client = newClient()
        // The transport coroutine runs as a child of this scope, and await throws the mapped
        // connection error if connecting failed.
        connect(httpClient, shellEnvironment, client, connection).await()

        val resourcesListing = client.listResourcesIn(this)
        val toolsListing = client.listToolsIn(this)

        // The first value received from each listing seeds the new entity, and the rest of each
        // listing goes to useListings.
        val initialResources = resourcesListing.receive()
        val initialTools = toolsListing.receive()

        val mcpClient =
            change {
                McpClient.new(connection, client, initialResources, initialTools)
            }

        useEntity(mcpClient) {
            it.useListings(resourcesListing, toolsListing)
        }
    }

private fun CoroutineScope.connect(
    httpClient: HttpClient,
    shellEnvironment: ShellEnvironment,
    client: Client,
    connection: McpClientConnection,
): Deferred<Unit> {
    val serverConfig = connection.serverConfig
    // The transport coroutine completes this value, and the caller sees it only as a Deferred.
    val connectionState = CompletableDeferred<Unit>()
    when (serverConfig) {
        is McpServerConfig.Stdio ->
            connectStdio(shellEnvironment, client, serverConfig, connectionState) { errorOutput ->
                change {
                    connection.setErrorOutput(errorOutput)
                }
            }

        is McpServerConfig.Remote ->
            connectRemote(httpClient, client, serverConfig, connectionState)
    }
    return connectionState
}

// Completes [connection] once connected, then keeps the transport open until cancelled.
suspend fun connect(client: Client, transport: Transport, connection: CompletableDeferred<in Unit>) {
    var capturedError: Throwable? = null

    // Keeps the error the transport reports so that it is thrown in preference to the client's
    // failure, with that failure added as suppressed.
    transport.onError { capturedError = it }
    try {
        client.connect(transport)
    } catch (t: Throwable) {
        val connectionError =
            capturedError?.apply {
                addSuppressed(t)
            } ?: t
        val effectiveConnectionError =
            when (connectionError) {
                is StreamableHttpError ->
                    if (connectionError.code == HttpStatusCode.Unauthorized.value) {
                        McpAuthorizationError(connectionError)
                    } else {
                        connectionError
                    }

                else -> connectionError
            }
        connection.completeExceptionally(effectiveConnectionError)
        // Returns without waiting or closing the transport.
        return
    }
    connection.complete(Unit)
    try {
        // Keeps the transport open until the surrounding job is cancelled.
        awaitCancellation()
    }
    finally {
        // NonCancellable lets the suspending close run even though this coroutine is already
        // cancelled.
        withContext(NonCancellable) {
            transport.close()
        }
    }
}
