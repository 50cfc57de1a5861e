/*
 * Runs a loopback MCP server that the mcpHub setting switches on and off, and serves host tools
 * and resources from the entity database over WebSocket and SSE transports. startMcpServer tracks
 * the setting, creates an offline server entity, starts a Ktor CIO engine, and records the entity
 * as Online or Error. Each authenticated connection passes through handleTransport, which creates
 * a session entity. handleServerSession then registers request handlers on that session. It also
 * launches queries that copy host tools and resources into the entity and tell the client when the
 * lists change. Handlers run in the kernel coroutine context so they can read entities.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.feature.mcp.host.resources
import com.jetbrains.toolbox.feature.mcp.host.tools
import com.jetbrains.toolbox.feature.mcp.host.waitForConnectionAttempts
import com.jetbrains.toolbox.rhizome.kernelCoroutineContext
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ProjectId
import fleet.kernel.change
import fleet.kernel.rete.UnsatisfiedMatchException
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.kernel.useEntity
import fleet.kernel.withEntities
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.authentication
import io.ktor.server.auth.bearer
import io.ktor.server.auth.principal
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.sse.SSE
import io.ktor.server.sse.heartbeat
import io.ktor.server.sse.sse
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.util.collections.ConcurrentMap
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.ServerSession
import io.modelcontextprotocol.kotlin.sdk.server.SseServerTransport
import io.modelcontextprotocol.kotlin.sdk.server.WebSocketMcpServerTransport
import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ListResourcesRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListResourcesResult
import io.modelcontextprotocol.kotlin.sdk.types.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListToolsResult
import io.modelcontextprotocol.kotlin.sdk.types.Method
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.types.RequestResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import org.tinylog.kotlin.Logger

/**
 * Launches block once for each BuiltinMcpServer entity whose state matches Online.
 */
internal suspend fun whenBuiltinServerIsOnline(block: suspend CoroutineScope.(BuiltinMcpServer) -> Unit) {
    each(BuiltinMcpServer)
        .filter { it.state is BuiltInMcpServerState.Online }
        .launchOnEach(block)
}

/**
 * distinctUntilChanged keeps unrelated settings edits from restarting the server. collectLatest
 * cancels the running block when the flag changes, so switching mcpHub off cancels the inner
 * startMcpServer, and its finally deletes the entity.
 */
internal fun CoroutineScope.startMcpServer(
    manager: SettingsManager,
    port: Int = 3324,
): Job = launch {
    manager.settings
        .map { it.internal.mcpHub }
        .distinctUntilChanged()
        .collectLatest { enabled ->
            if (enabled) {
                // The entity exists in the offline state before the engine starts, so the settings
                // page can show it during startup.
                val builtinServer = change { BuiltinMcpServer.newOffline() }
                // The settings page shows the single server entity, so a stopped server takes its entity with it.
                try { startMcpServer(builtinServer, port) }
                finally { withContext(NonCancellable) { change { delete(builtinServer) } } }
            }
        }
}

/**
 * The function never returns normally; it ends only by cancellation. On a start failure it stores
 * the Error state and then waits instead of returning. Returning would run the caller's finally,
 * delete the entity, and hide the error from the settings page.
 */
private suspend fun startMcpServer(builtinServer: BuiltinMcpServer, port: Int) {
    coroutineScope {
        val server = createKtorServer(port)

        Logger.debug { "Starting builtin MCP server" }
        return@coroutineScope try {
            // wait = false lets this coroutine go on to publish the Online state while the engine
            // serves in the background.
            server.start(wait = false)
            try {
                Logger.info { "Started builtin MCP server" }
                change {
                    builtinServer.setState(BuiltInMcpServerState.Online)
                }
                // This keeps the engine running until the settings collector cancels this
                // coroutine.
                awaitCancellation()
            } finally {
                Logger.info { "Stopping builtin MCP server" }
                // This runs on cancellation as well, so the port is released whenever the setting
                // turns off.
                server.stop()
            }
        } catch (e: CancellationException) {
            // A stop is no failure: the server is stopped in the finally above.
            throw e
        } catch (e: Throwable) {
            change {
                // localizedMessage may be null for exceptions that carry no message.
                builtinServer.setState(BuiltInMcpServerState.Error(e.localizedMessage))
            }
            Logger.error(e) { "Failed to start builtin MCP server" }
            awaitCancellation()
        }
    }
}

private fun CoroutineScope.createKtorServer(
    port: Int
): EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration> =
    this.embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(SSE)
        install(WebSockets)
        install(Authentication) {
            bearer("bearer-auth") {
                authenticate {
                    bearerAuthentication(it)
                }
            }
        }
        routing {
            authenticate("bearer-auth") {
                mcp()
            }
        }
    }

/**
 * A new session is built for every connection. It advertises tool, resource and prompt
 * capabilities, and no instructions are passed.
 */
private fun createServerSession(): ServerSession {
    val clientName = "Toolbox MCP Server"
    val clientVersion = "3.4.2.80952"

    return ServerSession(
        Implementation(
            name = clientName,
            version = clientVersion,
        ),
        ServerOptions(
            ServerCapabilities(
                tools = ServerCapabilities.Tools(true),
                resources = ServerCapabilities.Resources(true, false),
                prompts = ServerCapabilities.Prompts(true)
            ),
        ),
        null,
    )
}

/**
 * Registers three endpoints: a WebSocket at /mcp/ws, an SSE stream at /sse, and a POST at
 * /message. The POST endpoint delivers client messages to the SSE session named in its query.
 */
private fun Route.mcp() {
    webSocket("/mcp/ws") {
        // The call's own context is turned into one that can access the entity database for the
        // length of the connection.
        val kernelContext = kernelCoroutineContext(call.coroutineContext)
        withContext(kernelContext) {
            handleTransport(call, WebSocketMcpServerTransport(this@webSocket))
        }
    }

    // This map is shared by the /sse and /message handlers and is keyed by transport sessionId. It
    // holds an entry only while its SSE stream is open.
    val sessions = ConcurrentMap<String, SseServerTransport>()
    sse("/sse") {
        // Heartbeats every five seconds keep idle SSE streams from being dropped.
        heartbeat { period = 5.seconds }

        // "/message" is the endpoint the transport announces to the client for posting its
        // requests.
        val transport = SseServerTransport("/message", this)
        sessions[transport.sessionId] = transport
        Logger.info { "New SSE connection established and stored with sessionId: ${transport.sessionId}" }
        try {
            withContext(kernelCoroutineContext(call.coroutineContext)) {
                handleTransport(call, transport)
            }
        } finally {
            Logger.info { "Server connection closed for sessionId: ${transport.sessionId}" }
            // NonCancellable lets the close finish even though the connection coroutine is already
            // cancelled. Removing the entry afterwards makes later POSTs for this sessionId get
            // 404.
            withContext(NonCancellable) {
                transport.close()
            }
            sessions.remove(transport.sessionId)
        }
    }

    post("/message") {
        mcpPostEndpoint(sessions)
    }
}

/**
 * A POST to /message without sessionId gets 400. A POST with sessionId=abc gets 404 unless an open
 * SSE stream stored "abc", and otherwise goes to that transport.
 */
private suspend fun RoutingContext.mcpPostEndpoint(
    sessions: ConcurrentMap<String, SseServerTransport>,
) {
    val sessionId = call.request.queryParameters["sessionId"]
    if (sessionId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond("sessionId query parameter is not provided")
        return
    }
    Logger.debug { "Received message for sessionId: $sessionId" }

    val transport = sessions[sessionId]
    if (transport == null) {
        Logger.warn { "Session not found for sessionId: $sessionId" }
        call.response.status(HttpStatusCode.NotFound)
        call.respond("Session not found")
        return
    }

    transport.handlePostMessage(call)
    Logger.trace { "Message handled for sessionId: $sessionId" }
}

/**
 * Authentication must have produced a BuiltinMcpServerAuth principal; without one this throws. The
 * project id comes from the project_id route parameter first and falls back to the
 * X-Toolbox-Project-Id header. The stdio-proxy flag is true whenever that header is present,
 * whatever its value.
 */
internal suspend fun handleTransport(call: ApplicationCall, transport: Transport) {
    val auth = call.authentication.principal<BuiltinMcpServerAuth>()
        ?: throw IllegalArgumentException("No auth provided")

    try {
        withEntities(auth) {
            val session = createServerSession()
            val projectId = call.parameters["project_id"]
                ?: call.request.headers["X-Toolbox-Project-Id"]
            val isStdioProxy = call.request.headers["X-Toolbox-Stdio-Proxy"] != null
            val serverSession = change {
                McpServerSession.newSession(auth, projectId?.let(::ProjectId), isStdioProxy, session)
            }
            useEntity(serverSession) {
                handleServerSession(it, transport, auth.toString())
            }
        }
    } catch (e: UnsatisfiedMatchException) {
        // If this coroutine was itself cancelled, ensureActive rethrows the cancellation.
        // Otherwise an unsatisfied match ends the connection quietly, with only its reason logged.
        currentCoroutineContext().ensureActive()
        Logger.debug(e.reason)
    }
}

/**
 * The order of steps matters. Initial tools and resources are stored before the handlers exist, so
 * the first list call sees data. Handlers are registered before connect, so no request arrives
 * unhandled. awaitCancellation then keeps the scope and its updater coroutines alive until the
 * connection ends.
 */
internal suspend fun handleServerSession(
    serverSession: McpServerSession,
    transport: Transport,
    debugString: String,
): Nothing {
    coroutineScope {
        serverSession.setInitialState()

        val kernelContext = kernelCoroutineContext(coroutineContext)
        val session = serverSession.session

        launch {
            serverSession.updateServerResources()
        }
        session.setRequestHandler<ListResourcesRequest>(
            Method.Defined.ResourcesList,
            requestHandler(
                kernelContext,
            ) { _, _ ->
                serverSession.resourceList()
            }
        )
        session.setRequestHandler<ReadResourceRequest>(
            Method.Defined.ResourcesRead,
            requestHandler(kernelContext) { request, _ ->
                serverSession.readResource(request)
            }
        )
        launch {
            serverSession.notifyResourceChanges()
        }

        session.setRequestHandler<ListToolsRequest>(
            Method.Defined.ToolsList,
            requestHandler(
                kernelContext,
            ) { _, _ ->
                serverSession.toolList()
            }
        )
        session.setRequestHandler<CallToolRequest>(
            Method.Defined.ToolsCall,
            requestHandler(kernelContext) { request, _ ->
                serverSession.callTool(request)
            }
        )

        // UNDISPATCHED starts connect on the current thread right away, before the update
        // coroutines below are launched.
        launch(start = CoroutineStart.UNDISPATCHED) {
            session.connect(transport)
        }
        Logger.debug { "Server session connected to transport: $debugString" }

        launch {
            serverSession.updateServerTools()
        }
        launch {
            serverSession.notifyToolChanges()
        }

        awaitCancellation()
    }
}

private suspend fun McpServerSession.setInitialState() {
    // The snapshot is taken only after host connection attempts settle, so the first lists are not
    // read from unconnected hosts.
    waitForConnectionAttempts(host)
    val newResources = resources(host)
    val newTools = tools(host)
    change {
        setResources(newResources)
        setTools(newTools)
    }
}

/**
 * The query re-evaluates resources(host) and writes each new value into the entity. launchOnEach
 * is not expected to return, and the error keeps the Nothing return type honest.
 */
internal suspend fun McpServerSession.updateServerResources(): Nothing {
    query { resources(host) }.launchOnEach { newResources ->
        change {
            this@updateServerResources.setResources(newResources)
        }
    }
    error("unreachable")
}

internal suspend fun McpServerSession.notifyResourceChanges(): Nothing {
    // This sends a list-changed notification for each value of the stored resources, so clients
    // re-fetch after updateServerResources writes new ones.
    query { resources }.launchOnEach {
        session.sendResourceListChanged()
    }
    error("unreachable")
}

/**
 * Map keys are the URIs exposed to clients. Each resource is copied with its uri replaced by its
 * key, so a client reading the listed URI hits the same key in readResource.
 */
internal fun McpServerSession.resourceList(): ListResourcesResult {
    val allResources = resources.map { (externalResourceUri, clientResource) ->
        clientResource.resource.copy(uri = externalResourceUri)
    }

    return ListResourcesResult(allResources, null)
}

/**
 * An unknown URI yields null rather than an error.
 */
internal suspend fun McpServerSession.readResource(request: ReadResourceRequest): RequestResult? {
    val externalResourceUri = request.uri
    val resource = resources[externalResourceUri]

    return resource?.readResource(request)
}

internal suspend fun McpServerSession.updateServerTools(): Nothing {
    query { tools(host) }.launchOnEach { newTools ->
        change {
            this@updateServerTools.setTools(newTools)
        }
    }
    error("unreachable")
}

internal suspend fun McpServerSession.notifyToolChanges(): Nothing {
    query { tools }.launchOnEach {
        session.sendToolListChanged()
    }
    error("unreachable")
}

/**
 * Host tools are renamed to their map keys and sorted by that name. Builtin tools are appended
 * after them in the order builtinTools gives, so with keys "b" and "a" the list is a, b, then the
 * builtins.
 */
internal fun McpServerSession.toolList(): ListToolsResult {
    val allTools = tools.map { (externalToolName, clientTool) ->
        clientTool.tool.copy(name = externalToolName)
    }.sortedBy { it.name }

    return ListToolsResult(
        tools = allTools + builtinTools(),
        nextCursor = null,
    )
}

/**
 * A host tool that returns null falls through to the builtin tools, as does a name with no host
 * tool.
 */
internal suspend fun McpServerSession.callTool(request: CallToolRequest): CallToolResult? {
    val externalToolName = request.name
    val tool = tools[externalToolName]
    if (tool != null) {
        return tool.callTool(request) ?: callBuiltinTool(request)
    }
    return callBuiltinTool(request)
}

// Runs request handlers inside the kernel context so they can read the entity database.
private fun <T : Any> requestHandler(
    kernelContext: CoroutineContext,
    base: suspend (T, RequestHandlerExtra) -> RequestResult?,
): suspend (T, RequestHandlerExtra) -> RequestResult? = { value, ctx ->
    withContext(kernelContext) {
        base(value, ctx)
    }
}
