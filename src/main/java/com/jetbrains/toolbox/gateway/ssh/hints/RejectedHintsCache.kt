/*
 * Keeps the declined hints in a state flow that starts from the stored JSON and writes every later
 * state back to the settings from the given scope; reject adds a hint id to one environment's
 * list.
 */
package com.jetbrains.toolbox.gateway.ssh.hints

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The hint ids the user declined, per environment id. */
@Serializable
data class RejectedHints(val environmentHintToList: Map<String, List<String>> = emptyMap())

/** Declined hints, kept in the plugin's settings so they stay hidden after a restart. */
class RejectedHintsCache(private val settingsStore: PluginSettingsStore, private val json: Json, scope: CoroutineScope) {
  /**
   * Stored text that fails to decode starts the cache empty instead of failing.
   */
  private val state = MutableStateFlow(
    settingsStore[SETTING]?.let { runCatching { json.decodeFromString(RejectedHints.serializer(), it) }.getOrNull() } ?: RejectedHints()
  )

  init {
    // drop(1) skips the initial value, which was just read from the settings, so only changes are
    // written back.
    state.drop(1).onEach { settingsStore[SETTING] = json.encodeToString(RejectedHints.serializer(), it) }.launchIn(scope)
  }

  fun getState(): StateFlow<RejectedHints> = state

  fun reject(environmentId: String, hintId: String) {
    state.updateAndGet { hints ->
      val rejected = hints.environmentHintToList[environmentId].orEmpty()
      // Returning the same instance for an id already listed leaves the state unchanged, so
      // nothing is saved again; updateAndGet reruns this lambda if another update wins the race.
      if (hintId in rejected) hints else RejectedHints(hints.environmentHintToList + (environmentId to rejected + hintId))
    }
  }

  private companion object {
    const val SETTING = "rejectedHints"
  }
}
