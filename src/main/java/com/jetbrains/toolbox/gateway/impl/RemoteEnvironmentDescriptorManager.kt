/*
 * Exposes the descriptor the agent publishes through the settings service as a state flow. The
 * flow starts collecting at once in the given scope and reads null until the first descriptor
 * arrives; instances are made only through safe.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger

/** The environment descriptor of an agent's machine, as the agent publishes it. */
class RemoteEnvironmentDescriptorManager private constructor(
  override val environmentDescriptor: StateFlow<EnvironmentDescriptorDto?>,
) : EnvironmentDescriptorManager {
  companion object {
    /** A failing subscription leaves the descriptor null instead of failing [publishCoroutineScope]. */
    fun safe(settingsService: SettingsService, publishCoroutineScope: CoroutineScope): EnvironmentDescriptorManager =
      RemoteEnvironmentDescriptorManager(
        settingsService.environmentDescriptor()
          .catch { e ->
            Logger.warn(e, "Couldn't read the environment descriptor of the agent")
            // After an error the upstream ends, so null stays the last value the state flow holds.
            emit(null)
          }
          .stateIn(publishCoroutineScope, SharingStarted.Eagerly, null)
      )
  }
}
