/*
 * Pairs the connection toggle with whether the environment state is active and runs a fresh
 * attempt handler for each new pair. collectLatest cancels the running handler when a newer pair
 * arrives.
 */
package com.jetbrains.toolbox.gateway.wrapper

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

private class ConnectionStateCollector(
  private val wrapper: JavaPluginApiEnvironmentWrapper
) {
  suspend fun run() {
    val shouldConnect = combine(
      wrapper.connectionToggle,
      wrapper.state,
      connectionTransform@ { stayAliveValue, reachable ->
        return@connectionTransform Pair(stayAliveValue, reachable.isActive())
      }
    )
    shouldConnect.collectLatest {
      ConnectionAttemptHandler(wrapper).handle(shouldConnect = it)
    }
  }
}
