/*
 * Applies enterprise policy from a ToolV2 option to a ToolInstance by returning modified copies
 * rather than changing the input. updateToolInstance chains the steps in order. It first passes
 * the channel through withAddedExtensionIfAbsent and attaches the expiration notification to the
 * tool's extensions. It then rewrites the VM options, the disabled and not-disabled plugins, and
 * the required plugins on the channel extension through the shared
 * EnterpriseChannelExtensionModifier. Each step takes the previous step's result, and each step is
 * public, so callers can apply one setting alone or clear it through the paired Without methods.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingWithPluginInfo
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterpriseToolInstanceUpdater(private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier) {
  fun updateToolInstance(
    toolInstance: ToolInstance,
    option: ToolV2,
    disabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
    notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>?
  ): ToolInstance {
    // This runs before the other steps, which all edit the channel through withModifiedExtension
    // on this result.
    val updatedToolInstance = toolInstance.copy(
      channel = enterpriseChannelExtensionModifier.withAddedExtensionIfAbsent(toolInstance.channel)
    )
    val withNotification = updateToolInstanceWithRestrictionNotification(updatedToolInstance, option.notifications.ideExpiration)
    val withVmOptions = updateToolInstanceWithEnterpriseVmOptions(withNotification, option.vmOptions.enterpriseVmOptions)
    // A null argument falls back to the lists carried in option, but an empty list is not null, so
    // passing emptyList() overrides the option with no plugins instead of using its lists.
    val withDisabledPlugins = updateToolInstanceWithEnterpriseDisabledPlugins(
      withVmOptions,
      disabledPlugins ?: option.disabledPlugins.disabled.map { it.toEnterpriseSettingWithPluginInfo() },
      notDisabledPlugins ?: option.disabledPlugins.notDisabled.map { it.toEnterpriseSettingWithPluginInfo() }
    )
    return updateToolInstanceWithEnterpriseRequiredPlugins(withDisabledPlugins, option.enabledPlugins.autoInstalled)
  }

  /**
   * If the tool already has any EnterpriseToolExtension, each one is replaced by
   * it.copy(notification), or by a fresh extension when that returns null; otherwise a single new
   * extension is appended, so even a null notification leaves the tool carrying an extension.
   */
  fun updateToolInstanceWithRestrictionNotification(toolInstance: ToolInstance, notification: ToolNotification?): ToolInstance {
    val tool = toolInstance.tool
    return toolInstance.copy(
      tool = when {
        // InstalledTool may already be configured with enterprise restrictions
        tool.extensions.any { it is EnterpriseToolExtension } -> {
          when {
            tool.extensions.none { it is EnterpriseToolExtension } -> {
              tool.copy(
                extensions = tool.extensions + listOfNotNull(EnterpriseToolExtension(notification))
              )
            }

            // update InstalledTool with the new notification
            else -> {
              tool.copy(
                extensions = tool.extensions.mapNotNull {
                  if (it is EnterpriseToolExtension) (it.copy(notification) ?: EnterpriseToolExtension(notification)) else it
                }
              )
            }
          }
        }

        // configure InstalledTool with enterprise restrictions
        else -> {
          tool.copy(
            extensions = tool.extensions + EnterpriseToolExtension(notification)
          )
        }
      }
    )
  }

  fun updateToolInstanceWithEnterpriseVmOptions(toolInstance: ToolInstance, vmOptions: List<EnterpriseVmOption>?): ToolInstance {
    return toolInstance.copy(
      channel = enterpriseChannelExtensionModifier.withModifiedExtension(toolInstance.channel) {
        it.copyCustomized(
          vmOptions = vmOptions
        )
      }
    )
  }

  fun updateToolInstanceWithoutEnterpriseVmOptions(toolInstance: ToolInstance): ToolInstance {
    return updateToolInstanceWithEnterpriseVmOptions(toolInstance, null)
  }

  fun updateToolInstanceWithEnterpriseDisabledPlugins(
    toolInstance: ToolInstance,
    disabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
    notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>?
  ): ToolInstance {
    return toolInstance.copy(
      channel = enterpriseChannelExtensionModifier.withModifiedExtension(toolInstance.channel) {
        it.copyCustomized(
          disabledPlugins = disabledPlugins,
          notDisabledPlugins = notDisabledPlugins
        )
      }
    )
  }

  fun updateToolInstanceWithoutEnterpriseDisabledPlugins(toolInstance: ToolInstance): ToolInstance {
    return updateToolInstanceWithEnterpriseDisabledPlugins(toolInstance, null, null)
  }

  fun updateToolInstanceWithEnterpriseRequiredPlugins(
    toolInstance: ToolInstance,
    autoInstalledPlugins: List<PluginInstallDataV2>
  ): ToolInstance {
    // Entries are keyed by the plugin id built from enterpriseSetting.value, and if two entries
    // share an id, associateBy keeps the last one.
    val autoInstalledPluginsByPluginId = autoInstalledPlugins.associateBy { PluginId(it.enterpriseSetting.value) }
    return toolInstance.copy(
      channel = enterpriseChannelExtensionModifier.withModifiedExtension(toolInstance.channel) {
        it.copyCustomized(
          enterpriseInstalledPlugins = it.enterpriseInstalledPlugins.mapNotNull { plugin ->
            val assignment = autoInstalledPluginsByPluginId.get(plugin.pluginId)
            assignment
              ?.let { pluginInstall ->
                plugin.copy(forced = pluginInstall.enterpriseSetting.forced)
              }
          }
        )
      }
    )
  }

  /**
   * With an empty list no id matches, so every entry in enterpriseInstalledPlugins is removed.
   */
  fun updateToolInstanceWithoutEnterpriseRequiredPlugins(toolInstance: ToolInstance): ToolInstance {
    return updateToolInstanceWithEnterpriseRequiredPlugins(toolInstance, emptyList())
  }
}
