/*
 * Plugs install-time configuration into the generic ConfiguringStateWorker for the
 * ConfiguringAfterInstall state, with each configurator applied through configureAfterInstall.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ConfiguringAfterInstallStateWorker(
  configurators: List<ToolInstallConfigurator>
) : ConfiguringStateWorker<ChannelState.ConfiguringAfterInstall, ToolInstallConfigurator>(
  ChannelState.ConfiguringAfterInstall::class,
  configurators
) {
  /**
   * The state object is not used here, and the result is whatever the configurator returns for the
   * given tool.
   */
  override suspend fun apply(
    state: ChannelState.ConfiguringAfterInstall,
    configurator: ToolInstallConfigurator,
    tool: ToolInstance
  ): ToolInstance = configurator.configureAfterInstall(tool)
}
