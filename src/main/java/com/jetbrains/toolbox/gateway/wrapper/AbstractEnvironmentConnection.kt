package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.states.AgentState
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One connection attempt to an environment and what lives as long as it: the attempt runs [connectImpl] once, when
 * [result] is first awaited, in [environmentConnectionScope]; cancelling the connection ends that scope.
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
        environmentConnectionScope.async(start = CoroutineStart.LAZY) { connectImpl() }
    }

    protected abstract suspend fun connectImpl(): ConnectionResult

    override suspend fun awaitConnectionTermination() {
        environmentConnectionJob.join()
    }

    override fun cancel() {
        environmentConnectionJob.cancel()
    }
}
