package com.jetbrains.app.daemon.agent.client

import java.net.Proxy

/** The agent's REST server at [host]:[localPort] as the agent sees it, reached through [route] with [token]. */
data class AgentConnectionDetails(
    val host: String,
    val localPort: Int,
    val token: String,
    val route: Proxy,
)
