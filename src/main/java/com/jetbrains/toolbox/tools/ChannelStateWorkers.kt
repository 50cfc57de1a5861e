package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import org.tinylog.kotlin.Logger

/**
 * Hands each state to the worker registered for its class.
 */
class ChannelStateWorkers(workers: List<ChannelStateWorker<*>>) {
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

  // The manager reports these changes; no worker keeps anything that they make stale.
  fun onAvailableToolsVersion() = Unit
  fun onAvailableToolsVersionChanged() = Unit
  fun onApplicationStatus() = Unit
  fun onEnvironmentDescriptor() = Unit
  fun onEnvironmentDescriptorUpdate() = Unit
}
