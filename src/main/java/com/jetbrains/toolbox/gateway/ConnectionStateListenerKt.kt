@file:JvmName("ConnectionStateListenerKt")

package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState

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
