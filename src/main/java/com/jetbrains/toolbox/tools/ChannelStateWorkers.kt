package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.provider.ToolsVersionEvent
import org.tinylog.kotlin.Logger

/**
 * Hands each state to the worker registered for its class.
 */
class ChannelStateWorkers(
  workers: List<ChannelStateWorker<*>>,
  private val toolsVersionRefresher: Lazy<suspend (ToolsVersionEvent) -> Unit>,
) {
  private val byState: Map<Class<*>, ChannelStateWorker<*>> = workers.associateBy { it.state.java }

  /**
   * Null when no worker is registered for the state, as for states that wait for an event.
   */
  suspend fun work(state: State): ChannelEvent? {
    @Suppress("UNCHECKED_CAST")
    val worker = byState[state.javaClass] as ChannelStateWorker<State>? ?: return null
    Logger.debug { "${worker::class.simpleName} handles ${state::class.simpleName}" }
    return worker.handle(state)
  }

  /** A new feed may offer any tool a newer build: every tool works out its change options again. */
  suspend fun onAvailableToolsVersion(event: ToolsVersionEvent) = toolsVersionRefresher.value(event)

  // The manager reports these changes; no worker keeps anything that they make stale.
  fun onAvailableToolsVersionChanged() = Unit
  fun onApplicationStatus() = Unit
  fun onEnvironmentDescriptor() = Unit
  fun onEnvironmentDescriptorUpdate() = Unit
}
