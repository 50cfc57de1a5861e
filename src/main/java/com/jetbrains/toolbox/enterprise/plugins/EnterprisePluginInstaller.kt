/*
 * Takes a plugin archive that is already downloaded and picks an installer for it. It unpacks the
 * plugin, tells the notification manager, and rewrites the tool's channel so its enterprise
 * extension records the url, version, channel, source, forced flag and eTag. The result lives only
 * in the returned copy of the instance, so callers must keep that copy.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.EnterpriseNotificationManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseInstalledPlugin
import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

/**
 * Installs a downloaded organisation plugin through the first [ToolPluginInstaller] that matches the tool, and
 * records it in the tool's enterprise extension (one entry per plugin id).
 */
class EnterprisePluginInstaller(
  private val interceptors: List<ToolPluginInstaller>,
  private val notificationManager: EnterpriseNotificationManager,
  private val channelExtensionModifier: EnterpriseChannelExtensionModifier,
  private val applicationInfoService: ApplicationInfoService,
) {
  /** Null when no installer matches or the installer put nothing in place. */
  suspend fun installPlugin(
    toolInstance: ToolInstance,
    pluginId: PluginId,
    pluginURL: String,
    buildNumber: BuildNumber?,
    pluginChannel: EnterprisePluginChannel,
    pluginSource: EnterprisePluginSource?,
    forced: Boolean,
    downloadResult: PluginDownloadResult.Success,
  ): ToolInstance? {
    // Installers are tried in list order, and the first one whose matches accepts the tool is
    // used; any later match is ignored.
    val installer = interceptors.firstOrNull { it.matches(toolInstance.tool) } ?: run {
      Logger.warn("No plugin installer for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}; TBE plugin $pluginId is not installed")
      return null
    }
    // A null path ends the method here, before any notification or extension record is made, so a
    // failed install leaves the channel unchanged.
    val installedPath = installer.installPlugin(toolInstance, pluginId, downloadResult.path) ?: return null
    Logger.info("TBE plugin $pluginId is installed into $installedPath")
    // The installed folder's name is what both the notification entry and the extension record
    // store to identify the unpacked plugin.
    notificationManager.addInstalledPluginInfo(toolInstance, PluginInfo(pluginId, installedPath.name))

    val installed = EnterpriseInstalledPlugin(
      url = pluginURL,
      pluginId = pluginId,
      forced = forced,
      unpackedPluginFolderName = installedPath.name,
      version = buildNumber,
      channel = pluginChannel,
      source = pluginSource,
      eTag = downloadResult.eTag,
    )
    // If the channel has no enterprise extension, an empty one is added first. Any entry with this
    // plugin id is then dropped and the new entry appended, so a reinstall replaces the old entry
    // instead of duplicating it. For example, entries [a, b] with b reinstalled become [a, b'].
    val channel = channelExtensionModifier.withModifiedExtension(channelExtensionModifier.withAddedExtensionIfAbsent(toolInstance.channel)) {
      it.withEnterpriseInstalledPlugins(it.enterpriseInstalledPlugins.filter { plugin -> plugin.pluginId != pluginId } + installed)
    }
    return toolInstance.copy(channel = channel)
  }
}
