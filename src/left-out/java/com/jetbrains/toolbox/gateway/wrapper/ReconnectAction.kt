package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.flow.first

class ReconnectAction(private val wrapper: JavaPluginApiEnvironmentWrapper) {
  suspend fun run() {
    // Passes false for shouldCloseConnection, unlike a user disconnect, which passes true.
    wrapper.disconnect(false, FusEnums.RemoteDevDisconnectionCause.USER_RECONNECT)
    // Wait for the agent to settle before connecting again
    wrapper.agentState.first(agentStatePredicate())
    wrapper.connect()
  }
}
