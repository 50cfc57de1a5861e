/*
 * Keeps one observable agent state per devcontainer, keyed by its id in a concurrent map, and
 * hands callers only a read-only view of it. The state is one of four variants: Initial, Stopped,
 * Deploying with a flow of text lines, or Running with a flow of RawInterfaces.
 */
package com.jetbrains.toolbox.devcontainers.agent

import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.Devcontainers
import com.jetbrains.toolbox.devcontainers.gateway.GatewayServices
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainersConnectionFactory
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DevcontainerToolboxAgents(
  private val devcontainersConnectionFactory: DevcontainersConnectionFactory,
  private val gatewayServices: GatewayServices,
  private val coroutineScope: CoroutineScope,
) {

  private val states = ConcurrentHashMap<String, MutableStateFlow<State>>()
  private val devcontainerEnvironments = ConcurrentHashMap<String, Any>()

  /**
   * The first call for an id creates a flow set to Initial, and later calls for the same id get
   * that same flow. If two threads race on a new id, Kotlin's ConcurrentMap getOrPut may build two
   * flows but stores just one.
   */
  fun getToolboxAgentState(devcontainer: Devcontainer): StateFlow<State> =
    states.getOrPut(devcontainer.id) { MutableStateFlow(State.Initial) }.asStateFlow()

  sealed interface State {
    data object Initial : State
    data object Stopped : State
    data class Deploying(private var line: Flow<String>) : State
    data class Running(private var rawInterfaces: StateFlow<RawInterfaces>) : State
  }

  companion object {
    private val providerId = DevEnvironmentProviderId(Devcontainers.pluginId)
  }
}
