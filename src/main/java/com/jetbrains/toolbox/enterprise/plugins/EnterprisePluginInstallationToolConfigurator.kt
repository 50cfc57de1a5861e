/*
 * Wraps a single plugin install as a ToolReconfigurator. reconfigure first describes the plugin as
 * a one-entry required-plugin update, then passes that update to the restarter. The installation
 * manager runs inside the restarter's block, so the install happens within whatever relaunch
 * handling the restarter decides on.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import okhttp3.HttpUrl

/**
 * Installs one plugin asked for by an `install-plugin` link, telling a running IDE first and relaunching it after
 * when it closed for the change.
 */
internal class EnterprisePluginInstallationToolConfigurator(
  private val pluginId: PluginId,
  private val pluginDownloadUrl: HttpUrl,
  private val pluginVersion: BuildNumber?,
  private val pluginChannel: EnterprisePluginChannel,
  private val pluginSource: EnterprisePluginSource?,
  private val enterprisePluginInstallationManager: EnterprisePluginInstallationManager,
  private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
) : ToolReconfigurator {
  override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
    // The update names only this plugin, as a non-forced EnterpriseSetting with the requested
    // version (null when none is pinned), so the restarter judges the change by this one plugin
    // alone.
    val updates = EnterpriseToolUpdates.Update(
      requiredPlugins = listOf(EnterpriseRequiredPluginSetting(EnterpriseSetting(pluginId.id), pluginVersion)),
    )
    return enterpriseIntelliJToolRestarter.runWithToolRelaunchingIfNeeded(toolInstance, updates, toolInstance) {
      // When the manager returns null, the block falls back to the incoming instance, so
      // reconfigure always yields a ToolInstance even if nothing was installed.
      enterprisePluginInstallationManager.installPlugin(
        toolInstance, pluginDownloadUrl, pluginId, pluginVersion, pluginChannel.value, pluginSource,
      ) ?: toolInstance
    }
  }
}
