package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * Waits until the provider's environments include the one with the given id.
 */
internal suspend fun MainWindowShell.environmentAfterGrace(
  scope: CoroutineScope,
  id: DevEnvironmentId,
): List<DevEnvironment> = providerViewManager.environments.first { list -> list.any { it.id == id } }
