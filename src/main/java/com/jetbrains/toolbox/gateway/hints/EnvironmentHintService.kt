package com.jetbrains.toolbox.gateway.hints

/** Where a plugin publishes the environment hints the provider page shows. */
interface EnvironmentHintService {
  fun setEnvironmentHints(hints: List<EnvironmentHint>)
  fun showHint(environmentId: String, hint: EnvironmentHint)
  fun removeHint(environmentId: String)
}
