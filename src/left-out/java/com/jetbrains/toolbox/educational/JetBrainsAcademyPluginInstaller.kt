/*
 * Makes sure the plugin described by a PluginInfo is present at a minimum version and enabled in
 * one tool instance. The public entry point first looks for the plugin folder under the tool's
 * plugins directory and reads its version. If the folder is missing or the version is too old, it
 * downloads the latest compatible build through the marketplace loader and passes the file to the
 * plugin installer. Whether or not an install happened, it then removes the plugin id from the
 * tool's disabled-plugins list. Failures along the way are logged and reported as false.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class JetBrainsAcademyPluginInstaller(
  private val fileSystem: FileSystem,
  private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
  private val toolDisabledPluginsManager: ToolDisabledPluginsManager,
  private val intellijPluginVersionDetector: IntellijPluginVersionDetector,
  private val toolPluginInstaller: ToolPluginInstaller,
  private val marketplacePluginLoader: MarketplacePluginLoader,
) {
  /**
   * Returns true only when the plugin is present and no longer listed as disabled; an
   * already-installed plugin still goes through the enable step.
   */
  suspend fun installJetBrainsAcademyPlugin(toolInstance: ToolInstance, pluginInfo: PluginInfo): Boolean {
    val isPluginInstalled = isJetBrainsPluginAlreadyInstalled(toolInstance, pluginInfo)
    if (isPluginInstalled) {
      Logger.info("Plugin `${pluginInfo.pluginId}` is already installed")
    }
    else {
      Logger.info("Plugin `${pluginInfo.pluginId}` is not installed yet. Try installing it")
      val pluginInstallationResult = installPluginFromMarketplace(toolInstance, pluginInfo)
      if (!pluginInstallationResult) {
        return false
      }
    }

    return enableJetBrainsAcademyPluginIfNeeded(toolInstance, pluginInfo)
  }

  private suspend fun isJetBrainsPluginAlreadyInstalled(toolInstance: ToolInstance, pluginInfo: PluginInfo): Boolean {
    Logger.info("Looking for `${pluginInfo.pluginId}` plugin in ${getToolIdWithVersion(toolInstance)}")
    // With no resolvable plugins directory the plugin counts as not installed, which leads to a
    // marketplace install attempt.
    val pluginDirectoryPath: Path = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return false
    val pluginPath = pluginDirectoryPath.resolve(pluginInfo.pluginDir)
    if (!fileSystem.exists(pluginPath)) {
      Logger.info("`${pluginInfo.pluginId}` plugin is not found in ${getToolIdWithVersion(toolInstance)}")
      return false
    }

    // An unreadable version is treated like a missing plugin, so it is reinstalled rather than
    // kept.
    val version = intellijPluginVersionDetector.detectPluginVersion(pluginPath)
    if (version == null) {
      Logger.warn("Can't retrieve version for `${pluginInfo.pluginId}` plugin")
      return false
    }

    Logger.info("`${pluginInfo.pluginId}` plugin version is `$version`")
    // A version below minRequiredVersion also returns false, so an outdated copy gets replaced by
    // a marketplace download.
    if (version < pluginInfo.minRequiredVersion) {
      Logger.info("`${pluginInfo.pluginId}` plugin should have at least `${pluginInfo.minRequiredVersion}`")
      return false
    }

    return true
  }

  private suspend fun installPluginFromMarketplace(toolInstance: ToolInstance, pluginInfo: PluginInfo): Boolean {
    Logger.info("Try installing `${pluginInfo.pluginId}` plugin into ${getToolIdWithVersion(toolInstance)}")

    val downloadResult = marketplacePluginLoader.loadLatestCompatiblePlugin(toolInstance, pluginInfo.pluginId, pluginInfo.channel)
    // Any result other than Success stops here, before the installer is called.
    if (downloadResult !is PluginDownloadResult.Success) {
      Logger.warn("Plugin `${pluginInfo.pluginId}` wasn't download successfully.")
      return false
    }

    val installResult = toolPluginInstaller.installPlugin(toolInstance, pluginInfo.pluginId, downloadResult.path)
    // A null install result counts as failure.
    return installResult != null
  }

  private suspend fun enableJetBrainsAcademyPluginIfNeeded(toolInstance: ToolInstance, pluginInfo: PluginInfo): Boolean {
    // The return inside getOrElse leaves the whole function, so a failed read reports false
    // instead of assuming the plugin is enabled.
    val disabledPluginIds = runCatching { toolDisabledPluginsManager.getDisabledPluginsIds(toolInstance) }
      .getOrElse {
        Logger.error(it, "Failed to get disabled plugin ids")
        return false
      }
    if (!disabledPluginIds.contains(pluginInfo.pluginId)) {
      Logger.info("Plugin `${pluginInfo.pluginId}` is enabled")
      return true
    }

    Logger.info("Plugin `${pluginInfo.pluginId}` is disabled. Try enabling it")
    // Drops every entry equal to the id and keeps the others in order, e.g. [a, id, b] becomes [a,
    // b].
    val newDisabledPluginIds = disabledPluginIds.filter { it != pluginInfo.pluginId }

    runCatching {
      // When the id was the only entry, the stored list is removed rather than saved empty.
      if (newDisabledPluginIds.isEmpty()) {
        toolDisabledPluginsManager.removeDisabledPluginsIds(toolInstance)
      }
      else {
        toolDisabledPluginsManager.saveDisabledPluginsIds(toolInstance, newDisabledPluginIds)
      }
      Logger.info("Plugin `${pluginInfo.pluginId}` was enabled successfully")
      // This return exits the function directly, so getOrElse runs only when removing or saving
      // throws.
      return true
    }.getOrElse {
      Logger.error(it, "Failed to save new disabled plugin ids")
      return false
    }
  }

  /**
   * Produces "toolId (buildNumber)" for log messages.
   */
  private fun getToolIdWithVersion(toolInstance: ToolInstance): String {
    return "${toolInstance.tool.toolId} (${toolInstance.tool.buildNumber})"
  }
}
