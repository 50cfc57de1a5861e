package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import org.jetbrains.annotations.VisibleForTesting

/**
 * Mirrors the install worker but is bound to the ConfiguringAfterUpdate state, whose previous tool
 * instance each update configurator also receives.
 */
@VisibleForTesting
class ConfiguringAfterUpdateStateWorker(
  configurators: List<ToolUpdateConfigurator>
) : ConfiguringStateWorker<ChannelState.ConfiguringAfterUpdate, ToolUpdateConfigurator>(
  ChannelState.ConfiguringAfterUpdate::class,
  configurators
) {
  /**
   * Applies the configurator to the updated tool, passing along the tool instance from before the update.
   * */
  override suspend fun apply(
    state: ChannelState.ConfiguringAfterUpdate,
    configurator: ToolUpdateConfigurator,
    tool: ToolInstance
  ): ToolInstance = configurator.configureAfterUpdate(tool, state.previousToolInstance)
}
