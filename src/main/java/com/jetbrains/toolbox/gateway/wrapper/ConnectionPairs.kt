package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState

// Pairs the connection request with the reachability of the current state
private fun toConnectionPair(shouldConnect: Boolean, state: RemoteEnvironmentState) =
  shouldConnect to state.isReachable
