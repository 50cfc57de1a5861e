package com.jetbrains.toolbox.gateway.hints

import kotlinx.coroutines.flow.MutableStateFlow

class EnvironmentHintServiceImpl : EnvironmentHintService {
  /**
   * Starts empty; StateFlow skips emitting a list equal to the current one.
   */
  val hintsState: MutableStateFlow<List<EnvironmentHint>> = MutableStateFlow(emptyList())

  override fun setEnvironmentHints(hints: List<EnvironmentHint>) {
    hintsState.value = hints
  }
}
