package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.gateway.states.AgentState

/**
 * One moment of an environment: its state, its agent's state, its description, its name and its
 * connection's interfaces, as the pages show them together.
 */
data class DevEnvironmentSnapshot(
    val environment: RemoteEnvironmentState,
    val agent: AgentState,
    val description: EnvironmentDescription,
    val name: String,
    val interfaces: RawInterfaces?,
)
