/*
 * Serves one thin client's request to connect to an environment. Construction launches three
 * coroutines in the connection scope: one sends the issue tracker's reports to the client, one
 * hands the client's fix requests back to the tracker, and one finds the environment and holds its
 * backend connection. The issue tracker is the state they share, and cancelling the connection
 * scope stops all three.
 */
package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.ssh.ToolboxSshPromptHandlerFactory
import com.jetbrains.toolbox.i18n.I18nManager
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

/**
 * One thin client that asked the program to connect [targetEnvironment]: keeps the environment's
 * backend connection while the client stays, sends it the environment's problems and runs the
 * fixes it picks.
 */
class ClientConnectionHandlerState(
    val targetEnvironment: ClientToToolboxMessage.ConnectionRequest,
    private val envManager: DevEnvironmentManager,
    private val promptHandlerFactory: ToolboxSshPromptHandlerFactory,
    private val windowManager: WindowManager,
    private val uiGlobalState: UIGlobalState,
    private val globalScope: CoroutineScope,
    private val connectionScope: CoroutineScope,
    private val client: TypedWebsocketClient<ClientToToolboxMessage, ToolboxToClientMessage>,
    val httpContext: HttpContext,
    private val visibilityManager: EnvironmentVisibilityManager,
    i18n: I18nManager,
) {
    val environmentId = DevEnvironmentId(DevEnvironmentProviderId(targetEnvironment.pluginId), targetEnvironment.environmentId)

    private val issueTracker = ClientConnectionIssueTracker(targetEnvironment, i18n, connectionScope)

    init {
        connectionScope.launch {
            // Null reports are skipped; each non-null report is sent as it arrives.
            issueTracker.issueFlow.collect { report -> if (report != null) client.send(report) }
        }
        connectionScope.launch {
            // Runs until the incoming channel ends; messages other than fix requests are only
            // logged.
            for (message in client.incoming) {
                when (message) {
                    is ClientToToolboxMessage.ProblemFixExecute -> issueTracker.invokeFix(message)
                    else -> Logger.info("Client for $targetEnvironment sent $message after its connection request")
                }
            }
        }
        connectionScope.launch { connect() }
    }

    private suspend fun connect() {
        // Taken before the search and closed by the finally block on every exit: when the
        // environment is missing, when a step throws, or when the scope is cancelled.
        val backendConnection = visibilityManager.notifyBackendConnection(environmentId)
        try {
            issueTracker.reportProgressProblem("Looking for environment ${targetEnvironment.environmentId}")
            // Null if no provider has listed the environment within ENVIRONMENT_TIMEOUT.
            val environment = withTimeoutOrNull(ENVIRONMENT_TIMEOUT) { findEnvironment() }
            if (environment == null) {
                issueTracker.reportProblemWithFixes(
                    "Environment ${targetEnvironment.environmentId} of ${targetEnvironment.pluginId} is not known to the program",
                    listOf(ProblemFix("Show the program", { globalScope.launch { windowManager.showWindow() } }, isRepeatable = true)),
                )
                return
            }
            issueTracker.clearToolboxIssue()
            // SSH questions for this environment are asked in the program's window.
            promptHandlerFactory.getOrCreate(environmentId)
            // Runs in the global scope, so the event and the window still go through if the
            // connection scope is cancelled once the fix is picked.
            val showEnvironment = ProblemFix("Show environment", {
                globalScope.launch {
                    uiGlobalState.processEvent(UIEvent.GatewayShowEnvironment(environmentId.providerId.id, environmentId.environmentId))
                    windowManager.showWindow()
                }
            }, isRepeatable = true)
            // Watched in its own coroutine so it runs alongside collectPluginIssues below. An
            // unreachable state reports a problem that offers showEnvironment, and a reachable one
            // clears it.
            connectionScope.launch {
                environment.state.collect { state ->
                    if (state.isReachable) issueTracker.clearToolboxIssue()
                    else issueTracker.reportProblemWithFixes("Environment ${environment.name.value} is not reachable ($state)", listOf(showEnvironment))
                }
            }
            // The backend connection is held while this runs and closed when it returns or throws.
            issueTracker.collectPluginIssues(environment.issueFlow)
        } finally {
            backendConnection.close()
        }
    }

    /**
     * Each time the provider list changes, flatMapLatest drops the old combination and merges the
     * new providers' environment lists into one. That list is emitted only after every provider
     * has emitted. For example, providers holding [a] and [b, c] give [a, b, c], and a search for
     * c returns it. With no providers the list is empty and the wait goes on.
     */
    private suspend fun findEnvironment(): DevEnvironment =
        envManager.providers.flatMapLatest { providers ->
            if (providers.isEmpty()) flowOf(emptyList())
            else combine(providers.map { it.environments }) { lists -> lists.flatMap { it } }
        }.first { environments -> environments.any { it.id == environmentId } }.first { it.id == environmentId }

    private companion object {
        val ENVIRONMENT_TIMEOUT = 60.seconds
    }
}
