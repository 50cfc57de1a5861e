package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.flow.first

/**
 * Waits for the first environments snapshot that contains the environment with [id].
 */
internal suspend fun TrayWidgetShell.environmentAfterGrace(
    id: DevEnvironmentId,
): List<DevEnvironment> = providerViewManager.environments.first { environments ->
    environments.any { it.id == id }
}
