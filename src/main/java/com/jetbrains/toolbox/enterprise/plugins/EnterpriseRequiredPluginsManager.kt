package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import okio.FileSystem

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterpriseRequiredPluginsManager(
  private val fileSystem: FileSystem,
  private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
  private val intellijPluginVersionDetector: IntellijPluginVersionDetector,
  private val enterprisePluginsBatchLoader: EnterprisePluginsBatchLoader,
  private val enterprisePluginInstaller: EnterprisePluginInstaller,
  private val enterprisePluginChannelDetector: EnterprisePluginChannelDetector,
  private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
) {

  /**
   * Downloads the auto-installed plugins that need to be installed or updated.
   * */
  suspend fun downloadPlugins(
    toolInstance: ToolInstance,
    enterpriseRequiredPlugins: EnabledPluginOptionsV2,
    installedPlugins: LoadedPlugins,
  ): List<EnterprisePluginsBatchLoader.Result> {
    // Returning early skips the log line and the batch loader when nothing is auto-installed.
    if (enterpriseRequiredPlugins.autoInstalled.isEmpty()) {
      return listOf()
    }
    Logger.info("Downloading TBE plugins to install for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
    // The filter runs before the channel substitution, so the install check still sees the version
    // sent by the REST, not the nulled one.
    val pluginsToInstall = enterpriseRequiredPlugins.autoInstalled
      .filter { shouldInstallPlugin(toolInstance, it, installedPlugins) }
      .map { it.substituteChannelForExistingSubscriptions(toolInstance) }
    if (pluginsToInstall.isEmpty()) {
      return listOf()
    }
    return enterprisePluginsBatchLoader.downloadPlugins(toolInstance, pluginsToInstall, installedPlugins)
  }

  suspend fun downloadForcedPluginsIfNeeded(
    toolInstance: ToolInstance,
    enterpriseRequiredPlugins: EnabledPluginOptionsV2,
    installedPlugins: LoadedPlugins,
  ): List<EnterprisePluginsBatchLoader.Result> {
    val forcedRequiredPlugins = enterpriseRequiredPlugins.autoInstalled.filter { it.enterpriseSetting.forced }
    if (forcedRequiredPlugins.isEmpty()) {
      return listOf()
    }
    // Empty after filtering means every forced plugin is still present, so no download is started.
    val pluginsToInstall = forcedRequiredPlugins.filter { shouldReinstallForcedPlugin(toolInstance, it) }
    if(pluginsToInstall.isEmpty()) {
      return listOf()
    }
    return enterprisePluginsBatchLoader.downloadPlugins(toolInstance, pluginsToInstall, installedPlugins)
  }

  suspend fun installPlugins(
    toolInstance: ToolInstance,
    downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>,
    enterpriseRequiredPlugins: EnabledPluginOptionsV2,
  ): ToolInstance = downloadedPlugins.fold(toolInstance) { accToolInstance, downloadedPlugin ->
    val pluginData = enterpriseRequiredPlugins.autoInstalled.first { it.enterpriseSetting.value == downloadedPlugin.pluginId.id }
    enterprisePluginInstaller.installPlugin(
      toolInstance = accToolInstance,
      pluginId = downloadedPlugin.pluginId,
      pluginURL = downloadedPlugin.url,
      buildNumber = pluginData.version,
      pluginChannel = pluginData.channel,
      pluginSource = pluginData.source,
      forced = pluginData.enterpriseSetting.forced,
      downloadResult = downloadedPlugin.downloadResult,
    ) ?: accToolInstance
  }

  private suspend fun PluginInstallDataV2.substituteChannelForExistingSubscriptions(toolInstance: ToolInstance): PluginInstallDataV2 {
    // Forced plugins keep the server-given channel, version and source unchanged.
    if (enterpriseSetting.forced) {
      return this
    }
    // check and potentially change the channel based on patch channels' configuration
    val pluginChannel = enterprisePluginChannelDetector.detectPluginChannel(toolInstance, PluginId(enterpriseSetting.value)) ?: return this
    val pluginConfiguredChannel = pluginChannel.serverDefinedChannel
    if (pluginConfiguredChannel != null && pluginConfiguredChannel != channel) {
      // channel configuration gets preferred
      return this
    }
    if (pluginChannel.selectedChannel == channel) {
      // no version limit required, because it is going to be a compatible (== this) channel
      return copy(version = null)
    }

    // Moving to the user's selected channel drops version and source, which belonged to the REST
    // channel.
    return copy(
      version = null,
      channel = pluginChannel.selectedChannel,
      source = null,
    )
  }

  private suspend fun shouldInstallPlugin(toolInstance: ToolInstance, plugin: PluginInstallDataV2, installedPlugins: LoadedPlugins): Boolean {
    // No enterprise extension or no orchestrated record means the plugin is treated as not
    // installed yet.
    val installedPlugin = enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)?.enterpriseInstalledPlugins
      // the plugin must be installed through TBE orchestration
      ?.find { it.pluginId.id == plugin.enterpriseSetting.value }
      ?: return true
    // A non-forced plugin the user removed stays removed; forced ones fall through and may be
    // reinstalled.
    if (!installedPlugin.forced && installedPlugin.isNotIdesPluginAndIsUninstalledByUser()) {
      return false
    }
    // available versions can be limited by plugin subscriptions;
    // in this case it makes sense to download any plugin version and only check its channel
    if (plugin.version == null) {
      return true
    }
    // patch channels get preferred - no need to install an inconsistent plugin version;
    // they also help to identify and substitute alternative channels coming from the plugin REST
    if (enterprisePluginChannelDetector.detectPluginChannel(toolInstance, PluginId(plugin.enterpriseSetting.value)) != null) {
      return true
    }
    // check whether the installed version differs from the one in the REST and update it if we have it on disk

    val installedPluginName = installedPlugin.unpackedPluginFolderName ?: return false
    if (!isPluginExistedInTheFilesystem(toolInstance, installedPluginName)) {
      return true
    }
    // Priorities of the determined plugin version:
    // 1. version field of the installed plugin
    // 2. version in the preloadedPlugin section
    // 3. metadata file from the plugin directory
    val installedPluginVersion = installedPlugin.version
      ?: installedPlugins.mapOrDefault(null) { it[PluginId(plugin.enterpriseSetting.value)] }
      ?: getInstalledPluginVersion(toolInstance, installedPluginName)
    // A version found nowhere yields null, which differs from the non-null REST version and
    // triggers a reinstall; e.g. installed 1.2 against REST 1.3 also returns true.
    return installedPluginVersion != plugin.version
  }

  private suspend fun shouldReinstallForcedPlugin(toolInstance: ToolInstance, plugin: PluginInstallDataV2): Boolean {
    if (!plugin.enterpriseSetting.forced) {
      return false
    }

    val installedPlugin = enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)?.enterpriseInstalledPlugins
      // the plugin must be installed through TBE orchestration
      ?.find { it.pluginId.id == plugin.enterpriseSetting.value }
      ?: return true

    // Forced plugins are reinstalled only when their folder is gone from disk, never for a version
    // mismatch.
    val installedPluginName = installedPlugin.unpackedPluginFolderName ?: return false
    return !isPluginExistedInTheFilesystem(toolInstance, installedPluginName)
  }

  private suspend fun isPluginExistedInTheFilesystem(toolInstance: ToolInstance, pluginFolderName: String): Boolean {
    // An unresolved plugins directory counts as absent, which makes both callers install.
    val pluginsDirectoryPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return false
    val loadedPluginPath = pluginsDirectoryPath.resolve(pluginFolderName)
    // the plugin counts as present only if its folder holds more than one entry
    return fileSystem.exists(loadedPluginPath) && fileSystem.listRecursively(loadedPluginPath).count() > 1
  }

  private suspend fun getInstalledPluginVersion(
    toolInstance: ToolInstance,
    pluginFolderName: String,
  ): BuildNumber? {
    val pluginsDirectoryPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return null
    val loadedPluginPath = pluginsDirectoryPath.resolve(pluginFolderName)
    return intellijPluginVersionDetector.detectPluginVersion(loadedPluginPath)
  }
}
