/*
 * Records the IDE paths a plugin registers for each environment of one provider, and publishes the
 * whole map through toolPaths.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ToolPathRegisterService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

/** Keeps the IDE paths a plugin registered per environment of its provider. */
class ToolPathRegisterServiceImpl(
  private val providerId: DevEnvironmentProviderId,
  private val devEnvironmentManager: DevEnvironmentManager,
) : ToolPathRegisterService {
  private val paths = MutableStateFlow<Map<DevEnvironmentId, List<String>>>(emptyMap())

  val toolPaths: StateFlow<Map<DevEnvironmentId, List<String>>> = paths

  override suspend fun registerToolPaths(environmentId: String, paths: List<String>) {
    val id = DevEnvironmentId(providerId, environmentId)
    // Whether the provider is loaded only changes the log line; the paths are stored either way.
    val known = devEnvironmentManager.providers.value.any { provider -> provider.id == providerId }
    Logger.info("Registering IDE paths $paths for environment $id${if (known) "" else " of a provider not loaded yet"}")
    // Runs atomically. Registering again for the same environment replaces its earlier list rather
    // than adding to it. The parameter shadows the field, hence this.
    this.paths.update { it + (id to paths) }
  }
}
