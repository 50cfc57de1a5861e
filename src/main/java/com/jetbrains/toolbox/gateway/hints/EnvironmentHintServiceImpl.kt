/*
 * Keeps hints per environment id and publishes their flattened list through hintsState for
 * observers to collect.
 */
package com.jetbrains.toolbox.gateway.hints

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet

class EnvironmentHintServiceImpl : EnvironmentHintService {
  val hintsState: MutableStateFlow<List<EnvironmentHint>> = MutableStateFlow(emptyList())

  override fun setEnvironmentHints(hints: List<EnvironmentHint>) {
    // Sets the published list directly without touching the per-environment map, so the next
    // showHint or removeHint replaces it.
    hintsState.value = hints
  }

  /** The hints shown per environment; [hintsState] lists them all. */
  private val shownHints = MutableStateFlow<Map<String, List<EnvironmentHint>>>(emptyMap())

  override fun showHint(environmentId: String, hint: EnvironmentHint) {
    // Appends, so a repeated hint is listed twice.
    hintsState.value = shownHints.updateAndGet { it + (environmentId to (it[environmentId].orEmpty() + hint)) }.values.flatten()
  }

  override fun removeHint(environmentId: String) {
    hintsState.value = shownHints.updateAndGet { it - environmentId }.values.flatten()
  }
}
