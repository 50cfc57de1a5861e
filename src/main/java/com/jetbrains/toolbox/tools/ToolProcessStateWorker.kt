package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.reflect.KClass

/**
 * Does the work of one tool process state and answers with the event that moves it on.
 */
interface ToolProcessStateWorker<T : ToolProcessState> {
  val state: KClass<T>

  suspend fun handle(state: T): ToolProcessEvent?
}

/**
 * Hands each process state to the worker registered for its class.
 */
class ToolProcessStateWorkers(workers: List<ToolProcessStateWorker<*>>) {
  private val byState: Map<Class<*>, ToolProcessStateWorker<*>> = workers.associateBy { it.state.java }

  /**
   * Null when no worker is registered for the state.
   */
  suspend fun work(state: ToolProcessState): ToolProcessEvent? {
    @Suppress("UNCHECKED_CAST")
    val worker = byState[state.javaClass] as ToolProcessStateWorker<ToolProcessState>? ?: return null
    return worker.handle(state)
  }
}
