/*
 * Runs a localhost HTTP server that lets allowed web pages ask for a specific tool build to be
 * installed. Each request first passes the rate limiter and the origin check. It is then routed in
 * order: OPTIONS preflight, GET /version, GET /install/<id>/<build>, then each extension, and
 * finally 404. The install route reads the tool manager's model, queries the available builds and
 * moves the shared UI state into an install prompt. CORS headers are echoed only for origins that
 * pass the same check.
 */
package com.jetbrains.toolbox.webserver

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.common.RateLimiter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import fi.iki.elonen.NanoHTTPD
import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class WebserverImpl(private val toolManager: ToolManager,
                    private val availableTools: AvailableToolsFacade,
                    private val uiGlobalState: UIGlobalState,
                    private val rateLimiter: RateLimiter,
                    port: Int,
                    private val extensions: List<WebserverExtension>
) : NanoHTTPD("localhost", port), Webserver, Closeable {

    /**
     * The server starts with a 5000 ms socket timeout and non-daemon threads. A start failure is
     * logged and not rethrown, so construction still succeeds when the port cannot be bound.
     */
    init {
        try {
            start(5000, false)
            Logger.debug { "Webserver initialized on port $port" }
        }
        catch (t: Throwable) {
            Logger.error(t, "Failed to create built-in webserver")
        }
    }

    override fun serve(session: IHTTPSession): Response {
        if (!rateLimiter.ensureRateLimit()) {
            // This 429 goes out without CORS headers, so a browser page cannot read its body.
            return newFixedLengthResponse(Response.Status.TOO_MANY_REQUESTS, "text/plain", "Too many requests")
        }

        val origin = session.headers["origin"]
        // A request without an Origin header fails this check and gets 403, so clients that send
        // no Origin are refused.
        if (!isValidOrigin(origin)) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Forbidden")
        }

        Logger.debug("Serving ${session.method.name} ${session.uri}")

        if (session.method == Method.OPTIONS) {
            return addCORS(newFixedLengthResponse(Response.Status.NO_CONTENT, "", ""), origin)
        }

        if (session.method == Method.GET && session.uri == "/version") {
            return addCORS(newFixedLengthResponse(
                Response.Status.OK,
                "application/json",
                """{"build":"${Build.buildNumber}"}"""
            ), origin)
        }

        // For example, "/install/foo/123.4" splits into ["", "install", "foo", "123.4"], which has
        // size 4. A trailing slash yields 5 parts, so the request skips this branch.
        val path = session.uri?.split('/')
        if (session.method == Method.GET &&
            path != null && path.size == 4 &&
            path[0] == "" && path[1] == "install"
        ) {
            val toolId = ToolId(path[2])
            val buildNumber = BuildNumber(path[3])

            // The first model entry whose tool id and build number both match decides the reply.
            // An Installing entry gets 409 Busy, and any other entry is answered as already
            // installed.
            val feed = toolManager.model.value.values.find {
                it.tool.toolId == toolId && it.tool.buildNumber == buildNumber
            }
            if (feed is ChannelState.Installing) {
                Logger.info("Requested application and build is already installing: ${toolId} ${buildNumber}")
                return addCORS(newFixedLengthResponse(Response.Status.CONFLICT, "text/plain", "Busy"), origin)
            }

            if (feed != null) {
                Logger.info("Requested application and build is already installed: ${toolId} ${buildNumber}")
                return addCORS(newFixedLengthResponse("OK"), origin)
            }

            // runBlocking holds the request thread until the lookup on the IO dispatcher finishes.
            // A null result skips the let block and falls through to the warning.
            runBlocking(Dispatchers.IO) {
                findAvailableTool(toolId, buildNumber)
            }?.let { toolBuild ->
                Logger.info("Prompt user to install $toolBuild")
                // Only switch to the install prompt when the UI is idle
                uiGlobalState.updateState {
                    when (it) {
                        is UIModalState.Normal -> UIModalState.FeedjetItem(toolBuild)
                        else -> it
                    }
                }
                // The state is read again after the update. If another modal was showing, it stays
                // unchanged and the reply is 409. An earlier install prompt still showing also
                // yields OK.
                return if (uiGlobalState.state.value is UIModalState.FeedjetItem) {
                    addCORS(newFixedLengthResponse("OK"), origin)
                } else {
                    Logger.error("UI is not in the normal state: ${uiGlobalState.state.value}")
                    addCORS(newFixedLengthResponse(Response.Status.CONFLICT, "text/plain", "Busy"), origin)
                }
            }
            Logger.warn("Requested application and build not found: ${toolId} ${buildNumber}")
        }

        // The first extension that returns a non-null response wins. Unmatched install requests
        // also reach the extensions here.
        val response = extensions.firstNotNullOfOrNull { it.tryProcessSession(session) }
        return addCORS(response ?: newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found"), origin)
    }

    private suspend fun findAvailableTool(toolId: ToolId, buildNumber: BuildNumber): ToolBuild? {
        return availableTools.builds.queryBuildOrNull(BuildPredicate.specific(toolId, buildNumber))
    }

    private fun isValidOrigin(origin: String?) =
        origin != null && origin.startsWith("https://") && origin.run {
            endsWith(".appsite.example") || endsWith(".vendor.example") || endsWith(".idehub.example")
                    || this == "https://appsite.example" || this == "https://vendor.example"
                    || endsWith(".learning.sandbox.example")
        }
    private fun addCORS(response: Response, origin: String?): Response = response.apply {
        if (isValidOrigin(origin)) {
            // The exact request origin is echoed rather than a wildcard.
            addHeader("Access-Control-Allow-Origin", origin)
            addHeader("Access-Control-Allow-Methods", "GET, OPTIONS")
            addHeader("Access-Control-Allow-Headers", "Content-Type")
        }
    }

    override fun close() {
        this.stop()
    }

}
