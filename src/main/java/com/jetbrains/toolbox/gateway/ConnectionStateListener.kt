package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.environmentState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState

/**
 * This class is responsible for listening to the connection state of a [DevEnvironment].
 */
class ConnectionStateListener(
    private val devEnvironmentManager: DevEnvironmentManager,
) {
    /**
     * Listens to the given environment's [StateFlow<AgentState>] and maps it to a Flow<ConnectionState>.
     * If the environment is not known yet, waits until it appears.
     */
    fun getAgentState(environmentId: DevEnvironmentId): Flow<ConnectionState> {
        // flatMapLatest stops following the previous environment whenever the environment state
        // emits again, so only the latest one is tracked.
        return devEnvironmentManager.environmentState(environmentId).flatMapLatest { environment ->
            flow {
                if (environment != null) {
                    environment.agentState.collect { emit(it.toConnectionState()) }
                } else {
                    // While the environment is unknown, wait for its first non-null state, then
                    // follow that environment's agent state.
                    val env = devEnvironmentManager.environmentState(environmentId).firstNotNull()
                    env.agentState.collect { emit(it.toConnectionState()) }
                }
            }
        }
    }

}

internal fun AgentState.toConnectionState(): ConnectionState {
    return when (this) {
        // NoAgent and Disconnected both map to Disconnected, so callers cannot tell them apart.
        StandardAgentState.NoAgent,
        StandardAgentState.Disconnected -> ConnectionState.Disconnected

        StandardAgentState.Connecting -> ConnectionState.Connecting
        StandardAgentState.Connected -> ConnectionState.Connected
        StandardAgentState.Error -> ConnectionState.Error
    }
}
