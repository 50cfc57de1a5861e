/*
 * Keeps the auto-installed plugins listed in an enterprise tool configuration present in an
 * IntelliJ-based tool's plugins directory. updateRequiredEnterprisePlugins picks the required
 * plugins that need work and passes each one to installRequiredPlugin. That method builds a
 * download URL from the server URL and the tool's product code and build, downloads and unpacks
 * the zip into the download manager's directory, and moves its single top-level folder into the
 * plugins path. A successful install returns a ToolInstance copy that records the plugin in the
 * enterprise channel extension, and the next install starts from that copy. Failures other than
 * cancellation are logged and leave the instance unchanged.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.notr
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.datamodel.PluginInfo
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseInstalledPlugin
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.intellij.plugins.getIntelliJPluginsPath
import com.jetbrains.toolbox.interop.extractZip
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * The current AvailableTools value is read on every URL build, so the product code comes from the
 * latest tool list.
 */
internal class EnterpriseUpdatePluginManager(
  private val downloadManager: DownloadManager,
  private val availableTools: StateFlow<AvailableTools>,
  private val enterpriseNotificationManager: EnterpriseNotificationManager,
  private val fileSystem: FileSystem,
) {
  suspend fun updateRequiredEnterprisePlugins(
    toolInstance: ToolInstance,
    options: ToolV2?,
    config: TbeMachineConfig,
    isPluginForceUpdateEnabled: Boolean,
    enterpriseToken: suspend () -> String
  ): ToolInstance {
    val requiredPlugins = options?.enabledPlugins?.autoInstalled
    // A null options object, missing enabledPlugins or an empty list all return the input instance
    // untouched.
    if (requiredPlugins.isNullOrEmpty()) return toolInstance

    val enterprise = toolInstance.channel.enterprise
    val installedPlugins = enterprise?.enterpriseInstalledPlugins
    // Tools without an IntelliJ plugins path get no plugins at all.
    val pluginsPath = getIntelliJPluginsPath(toolInstance.tool) ?: return toolInstance
    val pluginsToInstall = requiredPlugins
      .filter {
        // Installed records are matched by comparing their pluginId with the required plugin's
        // enterpriseSetting value.
        val foundPluginInfo = installedPlugins?.find { plugin -> plugin.pluginId == it.enterpriseSetting.value }
        if (foundPluginInfo != null && !isPluginForceUpdateEnabled) {
          // skip if the latest required plugin is already installed
          val expectedFolder = pluginsPath.resolve(foundPluginInfo.unpackedPluginFolderName)
          // A recorded plugin is installed again only when its folder is missing or lists as
          // empty; a path that exists but cannot be listed yields null here and the plugin is
          // skipped.
          !fileSystem.exists(expectedFolder) || fileSystem.listOrNull(expectedFolder)?.isEmpty() == true
        }
        else {
          // Plugins with no record, or every plugin when force update is on, are installed.
          true
        }
      }

    var result = toolInstance
    for (knownInstalledPlugin in pluginsToInstall) {
      try {
        // Passing the previous result in means each install sees the records added by the ones
        // before it.
        result = installRequiredPlugin(result, config, enterpriseToken, knownInstalledPlugin)
      }
      catch (e: Exception) {
        // ensureActive throws if the coroutine was cancelled, so cancellation escapes; any other
        // failure is only logged and the loop moves on to the next plugin.
        coroutineContext.ensureActive() // rethrow cancellation
        Logger.warn(e, "Failed to process plugin ${knownInstalledPlugin} for ${result}. ${e.message}")
      }
    }
    return result
  }

  private suspend fun installRequiredPlugin(
    toolInstance: ToolInstance,
    config: TbeMachineConfig,
    enterpriseToken: suspend () -> String,
    plugin: PluginInstallDataV2,
  ): ToolInstance {
    val pluginId = plugin.enterpriseSetting.value
    val enterprise = toolInstance.channel.enterprise
    // The old record is looked up only so that its folder can be deleted below.
    val foundPluginInfo = enterprise?.enterpriseInstalledPlugins?.find { it.pluginId == pluginId }
    val pluginsPath = getIntelliJPluginsPath(toolInstance.tool) ?: return toolInstance
    val pluginDownloadUrl = getPluginDownloadUrl(config, plugin, toolInstance) ?: return toolInstance

    val downloadedPluginFileUnpacked = downloadAndExtractPlugin(pluginDownloadUrl, plugin, enterpriseToken) ?: return toolInstance
    val downloadedPluginFolder = getPluginFolder(downloadedPluginFileUnpacked) ?: return toolInstance

    // The target is named after the unpacked folder, which can differ from the folder name
    // recorded for an older version.
    val newPluginFolder = pluginsPath.resolve(downloadedPluginFolder.name)
    try {
      // Remove the existing target folder
      fileSystem.deleteRecursively(newPluginFolder)
      // if the plugin was installed before, delete its previous version
      if (foundPluginInfo != null) {
        fileSystem.deleteRecursively(pluginsPath.resolve(foundPluginInfo.unpackedPluginFolderName))
      }
      // The parent is pluginsPath itself, so the non-null assertion holds, and this creates the
      // plugins directory if it is absent.
      fileSystem.createDirectories(newPluginFolder.parent!!)
      try {
        // When the move throws an IOException, the folder is copied instead.
        fileSystem.atomicMove(downloadedPluginFolder, newPluginFolder)
      }
      catch (e: IOException) {
        // fall back to copying when the move is not possible
        Logger.info("Cannot move $downloadedPluginFolder to $newPluginFolder: ${e.message}")
        copyRecursively(fileSystem, downloadedPluginFolder, newPluginFolder)
      }
    }
    catch (t: Exception) {
      // Any failure in deleting, creating or moving returns the instance without a new record.
      Logger.warn(t, "Failed to install Enterprise plugin from $pluginsPath to $newPluginFolder. ${t.message}")
      return toolInstance
    }

    Logger.info("Toolbox Enterprise plugin installed in $pluginsPath")
    enterpriseNotificationManager.addInstalledPluginInfo(toolInstance, PluginInfo(pluginId, downloadedPluginFolder.name))

    // Only EnterpriseChannelExtension entries are rewritten, so a channel without one comes back
    // with no record of the plugin.
    return toolInstance.copy(
      channel = toolInstance.channel.copy(
        extensions = toolInstance.channel.extensions.map {
          if (it is EnterpriseChannelExtension) {
            val newEnterpriseInstalledPlugin = EnterpriseInstalledPlugin(plugin.url, pluginId, downloadedPluginFolder.name)
            it.copy(
              enterpriseInstalledPlugins = it.enterpriseInstalledPlugins
                // remove previous installed version of the same plugin
                .filter { installedPlugin -> installedPlugin.pluginId != pluginId } + newEnterpriseInstalledPlugin
            )
          }
          else {
            it
          }
        }
      )
    )
  }

  private suspend fun downloadAndExtractPlugin(
    pluginUrl: HttpUrl,
    plugin: PluginInstallDataV2,
    enterpriseToken: suspend () -> String
  ): Path? {
    // One random UUID names both the zip and its unpack directory, so separate downloads in the
    // shared directory cannot collide.
    val randomUUID = UUID.randomUUID()
    val pluginId = plugin.enterpriseSetting.value
    val downloadDir = downloadManager.downloadDirectory.toPath()
    val tempPluginFile = downloadDir.resolve("$randomUUID.zip")
    val tempPluginFileUnpacked = downloadDir.resolve("$randomUUID-unpacked")

    // If fetching the token throws, the download is abandoned and null is returned.
    val token = try {
      enterpriseToken()
    }
    catch (e: Exception) {
      Logger.warn(e, "Failed to get Toolbox Enterprise token to download a plugin ${pluginId}. ${e.message}")
      return null
    }

    Logger.debug("Downloading $plugin from $pluginUrl")
    // The progress object has one step and an empty title, and use closes it once getFile returns.
    val result = ActionProgress(1, notr("")).use { progress ->
      downloadManager.fileDownloader.getFile(pluginUrl.toString(), tempPluginFile, -1L, progress, token)
    }
    when (result) {
      is DownloadResult.Downloaded -> Logger.info("Toolbox Enterprise plugin $pluginId is downloaded")
      DownloadResult.Cancelled -> Logger.warn("Toolbox Enterprise plugin $pluginId download cancelled")
      is DownloadResult.Failed -> Logger.error("Toolbox Enterprise plugin $pluginId download failed: ${result.error}")
      is DownloadResult.NotConnected -> Logger.error("Toolbox Enterprise plugin $pluginId download failed, not connected: ${result.error}")
      DownloadResult.NotModified -> Logger.info("Toolbox Enterprise plugin $pluginId not modified")
    }
    // Every result other than Downloaded, NotModified included, counts as failure and removes the
    // temporary zip.
    if (result !is DownloadResult.Downloaded) {
      fileSystem.delete(tempPluginFile)
      return null
    }

    return try {
      // On success the unpack directory is returned; getPluginFolder then inspects what it
      // contains.
      extractZip(fileSystem, tempPluginFile, tempPluginFileUnpacked)
      tempPluginFileUnpacked
    }
    catch (e: Exception) {
      Logger.warn("Failed to unpack plugin $plugin to $tempPluginFileUnpacked")
      null
    }
  }

  private fun getPluginDownloadUrl(
    config: TbeMachineConfig,
    plugin: PluginInstallDataV2,
    toolInstance: ToolInstance
  ): HttpUrl? {
    // An unparsable server URL is logged and stops the install.
    val baseUrl = config.tbeServerUrl.toHttpUrlOrNull()
    if (baseUrl == null) {
      Logger.warn("Failed to parse Toolbox Enterprise URL: ${config.tbeServerUrl}")
      return null
    }
    // newBuilder resolves plugin.url against the server URL, so a relative path is appended to the
    // base and an absolute URL replaces it; null means it could not be resolved.
    val builder = baseUrl.newBuilder(plugin.url)
    if (builder == null) {
      Logger.warn("Failed to parse or resolve plugin installation URL: $plugin")
      return null
    }

    // With no product code for the tool, null is returned without logging.
    val product = availableTools.value.tools[toolInstance.tool.toolId]?.tool?.intelliJProperties?.productCode ?: return null
    val version = toolInstance.tool.buildNumber
    // For product code XX and build 100.2, version becomes XX-100.2 and build becomes 100.2.
    return builder
      .addEnterpriseSettingsRequest(enterpriseSettingsRequest())
      .addQueryParameter("product", product)
      .addQueryParameter("version", "$product-$version")
      .addQueryParameter("appType", toolInstance.tool.toolId.toString())
      .addQueryParameter("build", version.toString())
      .build()
  }

  private fun getPluginFolder(downloadedPluginFileUnpacked: Path): Path? {
    // An unlistable directory is treated as empty.
    val pluginFiles = fileSystem.listOrNull(downloadedPluginFileUnpacked) ?: emptyList()
    val pluginFolder = pluginFiles.singleOrNull()
    // The archive must hold exactly one top-level entry and it must be a directory; zero entries,
    // several entries or a single file are rejected.
    if (pluginFolder == null || fileSystem.metadataOrNull(pluginFolder)?.isDirectory != true) {
      Logger.warn("Unpacked plugin contains incorrect number of file: $pluginFiles")
      return null
    }
    return pluginFolder
  }
}
