/*
 * Resets enterprise-specific state of a tool instance and returns a reconfigured copy. On an
 * enterprise channel, it deletes the disabled-plugins file and plugin subscriptions, strips the
 * enterprise extensions, and passes that copy to the configurator. Any other instance is returned
 * unchanged.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolInstance
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterpriseResetSettingsHandler(
  private val disabledPluginsManager: EnterpriseDisabledPluginsManager,
  private val enterpriseToolConfigurator: EnterpriseToolConfigurator,
  private val enterprisePluginSubscriptionsCleaner: EnterprisePluginSubscriptionsCleaner,
  private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier
) : ResetToolSettingsHandler {

  override suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance {
    // A null result means the channel carries no enterprise extension, so the same instance
    // returns as is and nothing is deleted.
    if (enterpriseChannelExtensionModifier.enterprise(toolInstance.channel) == null) {
      return toolInstance
    }

    // Both cleanups get the original instance, before its channel and extensions are stripped
    // below.
    disabledPluginsManager.removeDisabledPluginsFile(toolInstance)
    enterprisePluginSubscriptionsCleaner.removePluginSubscriptions(toolInstance)

    // Strip the enterprise channel extension and enterprise tool extensions before reconfiguring
    val enterpriseHintlessTIWithoutExt = toolInstance.copy(
      channel = enterpriseChannelExtensionModifier.withoutExtension(toolInstance.channel),
      tool = with(toolInstance.tool) {
        copy(extensions = extensions.filterNot { it is EnterpriseToolExtension })
      }
    )
    // The caller gets the configurator's result, not the stripped copy itself.
    return enterpriseToolConfigurator.configure(enterpriseHintlessTIWithoutExt)
  }
}
