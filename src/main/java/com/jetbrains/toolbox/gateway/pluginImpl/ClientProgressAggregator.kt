package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The install progress of the thin clients each environment needs, as its page shows it. */
class ClientProgressAggregator {
  sealed interface ClientProgressStatus {
    /** No client is being installed for the environment. */
    data object Absent : ClientProgressStatus
    /** A client is being installed, with no known amount yet. */
    data object Indefinite : ClientProgressStatus
    /** A client is being installed; [value] goes from 0 to 1. */
    data class Value(val value: Double) : ClientProgressStatus
  }

  private val statuses = ConcurrentHashMap<DevEnvironmentId, MutableStateFlow<ClientProgressStatus>>()

  private fun state(id: DevEnvironmentId) = statuses.computeIfAbsent(id) { MutableStateFlow(ClientProgressStatus.Absent) }

  fun getProgress(id: DevEnvironmentId): StateFlow<ClientProgressStatus> = state(id)

  fun update(id: DevEnvironmentId, isInstalling: Boolean, progress: Float?) {
    state(id).value = when {
      !isInstalling -> ClientProgressStatus.Absent
      progress == null -> ClientProgressStatus.Indefinite
      else -> ClientProgressStatus.Value(progress.toDouble())
    }
  }
}
