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

private class EnvironmentAfterGrace(private val id: DevEnvironmentId) {
    /**
     * An empty list gives false; duplicate ids still give true.
     */
    operator fun invoke(environments: List<DevEnvironment>): Boolean {
        val env = environments.find { it.id == id }
        return env != null
    }
}

/**
 * Waits for the first environments snapshot that contains the environment with [id].
 */
internal suspend fun TrayWidgetShell.environmentAfterGrace(
    id: DevEnvironmentId,
): List<DevEnvironment> = providerViewManager.environments.first { environments ->
    environments.any { it.id == id }
}
