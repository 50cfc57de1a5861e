package com.jetbrains.toolbox.gateway.states

/** The state of the program's agent on an environment. */
sealed interface AgentState {
    val isConnected: Boolean get() = this == StandardAgentState.Connected
}

enum class StandardAgentState : AgentState {
    NoAgent,
    Disconnected,
    Connecting,
    Connected,
    Error,
}
