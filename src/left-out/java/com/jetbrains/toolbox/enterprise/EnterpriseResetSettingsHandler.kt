/*
 * Resets a tool instance's enterprise setup. Instances whose channel has no enterprise data are
 * returned untouched. Otherwise the disabled-plugins file is removed, enterprise extensions are
 * stripped from both channel and tool, and the configurator's result for that stripped copy is
 * returned.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolInstance

class EnterpriseResetSettingsHandler(
  private val disabledPluginsManager: EnterpriseDisabledPluginsManager,
  private val enterpriseToolConfigurator: EnterpriseToolConfigurator,
) : ResetToolSettingsHandler {
  override suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance {
    if (toolInstance.channel.enterprise == null) return toolInstance

    disabledPluginsManager.removeDisabledPluginsFile(toolInstance)

    // Both filters run before configure, so the configurator receives an instance carrying no
    // enterprise extensions on either side.
    val toolInstanceWithEmptyExtension =
      toolInstance.copy(
        channel = toolInstance.channel.copy(
          extensions = toolInstance.channel.extensions.filterNot { it is EnterpriseChannelExtension }
        ),
        tool = toolInstance.tool.copy(
          extensions = toolInstance.tool.extensions.filterNot { it is EnterpriseToolExtension }
        )
      )

    return enterpriseToolConfigurator.configure(toolInstance = toolInstanceWithEmptyExtension)
  }
}
