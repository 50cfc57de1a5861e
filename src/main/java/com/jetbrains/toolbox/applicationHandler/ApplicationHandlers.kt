package com.jetbrains.toolbox.applicationHandler

import org.tinylog.kotlin.Logger
import kotlin.coroutines.cancellation.CancellationException

class ApplicationHandlers(private val activationHandlers: List<ApplicationHandler>) {
  suspend fun notifyApplicationAndSuspend(handler: suspend ApplicationHandler.() -> Unit) {
    // Handlers run in list order; a failure from one is only logged, so the rest still run. Cancellation is rethrown.
    activationHandlers.forEach {
      try {
        it.handler()
      } catch (e: CancellationException) {
        throw e
      } catch (t: Throwable) {
        Logger.warn(t, "${it.name} failed: ${t.message}")
      }
    }
  }

  fun notifyApplication(handler: ApplicationHandler.() -> Unit) {
    activationHandlers.forEach {
      try {
        it.handler()
      } catch (t: Throwable) {
        Logger.warn(t, "${it.name} failed: ${t.message}")
      }
    }
  }

  companion object {
    private val Empty = ApplicationHandlers(listOf())
    /**
     * Shared instance with no handlers; notifying it does nothing.
     */
    val empty: ApplicationHandlers get() = Empty
  }
}
