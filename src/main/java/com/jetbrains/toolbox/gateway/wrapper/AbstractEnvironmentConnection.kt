package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import org.tinylog.kotlin.Logger

/**
 * One connection attempt to an environment and what lives as long as it: the attempt runs [connectImpl] once, when
 * [result] is first awaited, beside [environmentConnectionScope] (a failed RPC connection ends that scope under the
 * attempt, which then still ends as Error); cancelling the connection ends both. The agent's
 * state follows it: Connecting, then Connected, or Error with the failure as the description (the result is then a
 * [ConnectionResult.Failure], never an exception), and Disconnected once cancelled; a made connection that ends by
 * itself ends as Error with its cause.
 */
abstract class AbstractEnvironmentConnection(
    protected val devEnvironment: DevEnvironment,
    protected val agentStateFlow: MutableStateFlow<AgentState>,
    protected val descriptionStateFlow: MutableStateFlow<EnvironmentDescription>,
    outerScope: CoroutineScope,
) : EnvironmentConnection {
    protected val devEnvironmentId: DevEnvironmentId = devEnvironment.id

    override val environmentConnectionJob: CompletableJob = SupervisorJob(outerScope.coroutineContext[Job])

    protected val environmentConnectionScope: CoroutineScope = CoroutineScope(outerScope.coroutineContext + environmentConnectionJob)

    override val result: Deferred<ConnectionResult> by lazy {
        outerScope.async(start = CoroutineStart.LAZY) {
            agentStateFlow.value = StandardAgentState.Connecting
            try {
                connectImpl().also {
                    agentStateFlow.value = if (it is ConnectionResult.Success) StandardAgentState.Connected else StandardAgentState.Error
                    // A made connection that ends other than by cancel() (the agent gone, its transport broken) ends as Error.
                    if (it is ConnectionResult.Success) environmentConnectionJob.invokeOnCompletion { cause -> if (!cancelled) fail(cause ?: CancellationException("Connection ended")) }
                }
            } catch (e: Throwable) {
                ensureActive()
                Logger.warn(e) { "Connecting to $devEnvironmentId failed" }
                fail(e)
                ConnectionResult.Fatal
            }
        }
    }

    @Volatile
    private var cancelled = false

    private fun fail(e: Throwable) {
        // A failed RPC connection ends the attempt, or the connection, by a cancellation whose cause is its failure.
        descriptionStateFlow.value = EnvironmentDescription.Error(generateSequence(e) { it.cause }.firstOrNull { it !is CancellationException } ?: e)
        agentStateFlow.value = StandardAgentState.Error
    }

    protected abstract suspend fun connectImpl(): ConnectionResult

    override suspend fun awaitConnectionTermination() {
        environmentConnectionJob.join()
    }

    override fun cancel() {
        cancelled = true
        result.cancel()
        environmentConnectionJob.cancel()
        agentStateFlow.value = StandardAgentState.Disconnected
    }
}
