package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Navigator
import kotlinx.coroutines.CoroutineScope

/**
 * Navigates back because the environment is still missing after the grace period.
 */
internal suspend fun backAfterGrace(
  scope: CoroutineScope,
  id: DevEnvironmentId,
  isLoading: Boolean,
  navigator: Navigator,
) {
  // Logs the loading state so the warning shows whether loading was still running.
  org.tinylog.kotlin.Logger.warn("GatewayEnvironment: backing because environment(id=$id) still null after grace; loading state: $isLoading")
  navigator.back()
}
