/*
 * Installs the plugins an enterprise server marks as auto-installed into the local plugins folder
 * of one IDE item. updateRequiredEnterprisePlugins picks the plugins that the channel settings
 * record as missing, whose folder is missing or empty, or all of them when force update is on, and
 * installs each one in turn. For each plugin it builds a download URL from the server address and
 * the item's product and build, downloads a zip with a token, unpacks it into the downloads
 * directory and moves its single top-level folder into the plugins path. Channel settings are the
 * shared state: they are read to choose plugins and read again per install, and written only after
 * a plugin has been moved into place. A failure on one plugin is logged and the loop goes on to
 * the next.
 */
package com.jetbrains.toolbox.enterprise.plugin

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ApplicationPackageExtractor
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.io.isEmptyDirectory
import com.jetbrains.toolbox.datamodel.EnterpriseInstalledPlugin
import com.jetbrains.toolbox.datamodel.PluginInfo
import com.jetbrains.toolbox.enterprise.LegacyEnterpriseNotificationManager
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.intellij.plugin.IntellijPluginManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.util.FileUtil

import java.io.File
import java.util.UUID

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import okio.FileSystem
import okio.Path.Companion.toOkioPath

class LegacyEnterpriseUpdatePluginManager(
    private val downloadManager: DownloadManager,
    private val channelSettingsManager: ChannelSettingsManager,
    private val progressManager: ProgressManager,
    private val enterpriseNotificationManager: LegacyEnterpriseNotificationManager,
    private val pluginManager: IntellijPluginManager,
    private val fileSystem: FileSystem
) {

    suspend fun updateRequiredEnterprisePlugins(
        options: ToolV2?,
        item: LocalFeedItem,
        progress: ActionProgress,
        config: TbeMachineConfig,
        isPluginForceUpdateEnabled: Boolean,
        enterpriseToken: suspend () -> String
    ) {
        // A null options object, or a missing auto-installed list, ends the call before any
        // settings are loaded.
        val requiredPlugins = options?.enabledPlugins?.autoInstalled ?: return
        if (requiredPlugins.isEmpty()) return

        val settings = channelSettingsManager.loadChannelSettings(item)
        val installedPlugins = settings?.enterpriseInstalledPlugins
        val pluginsPath = pluginManager.resolvePluginsPath(item)

        // Filter plugins that need to be installed
        val pluginsToInstall = requiredPlugins.filter { plugin ->
            val pluginId = plugin.enterpriseSetting.value
            // A missing settings object or installed list makes every required plugin count as not
            // installed.
            val foundPluginInfo = installedPlugins?.firstOrNull { it.pluginId == pluginId }

            when {
                // Plugin not installed - needs installation
                foundPluginInfo == null -> true

                // Force update enabled - needs reinstallation
                isPluginForceUpdateEnabled -> true

                // Plugin installed and no force update - check if folder exists and is non-empty
                else -> {
                    val expectedFolder = pluginsPath / foundPluginInfo.unpackedPluginFolderName
                    // A recorded plugin is skipped only when its folder exists and has content; a
                    // missing or empty folder makes the expression true, so it is reinstalled.
                    !(fileSystem.exists(expectedFolder) && !expectedFolder.toFile().isEmptyDirectory())
                }
            }
        }

        if (pluginsToInstall.isEmpty()) {
            org.tinylog.kotlin.Logger.info("No plugins need to be installed for $item")
            return
        }

        // The total equals the number of selected plugins, so installing three plugins gives three
        // steps.
        progress.reset(
            ActionProgress.ProgressType.NORMAL,
            pluginsToInstall.size,
            trl("Installing required plugins"),
            indeterminate = false
        )
        pluginsToInstall.forEach { plugin ->
            try {
                // The lambda parameter shadows the outer progress, so download progress goes to
                // this hidden tracker, which use closes even when the install throws.
                progressManager.createProgress(
                    title = trl(item.feedItem.build.value),
                    type = ActionProgress.ProgressType.HIDDEN
                ).use { progress ->
                    installRequiredPlugin(progress, config, item, enterpriseToken, plugin)
                }

                // Early returns inside installRequiredPlugin do not throw, so they also reach this
                // step; only exceptions skip it.
                progress.advance(1)
            } catch (e: Exception) {
                org.tinylog.kotlin.Logger.warn(e, "Failed to process plugin $plugin for $item. ${e.message}")
            }
        }
    }

    /**
     * Leaves existing files untouched until a new plugin folder has been unpacked, then replaces
     * the old folder and records the new one.
     */
    private suspend fun installRequiredPlugin(
        progress: ActionProgress,
        config: TbeMachineConfig,
        item: LocalFeedItem,
        enterpriseToken: suspend () -> String,
        plugin: PluginInstallDataV2
    ) {
        val pluginId = plugin.enterpriseSetting.value

        // The previous record is looked up here so that its old folder can be deleted, because the
        // new folder name may differ from the old one.
        val settings = channelSettingsManager.loadChannelSettings(item)
        val foundPluginInfo = settings?.enterpriseInstalledPlugins?.firstOrNull { it.pluginId == pluginId }

        val pluginsPath = pluginManager.resolvePluginsPath(item)

        progress.update(trl("Installing required plugins"))

        // Each helper logs its own failure and returns null, so these returns need no further
        // cleanup.
        val pluginDownloadUrl = getPluginDownloadUrl(config, plugin, item) ?: return
        val downloadedPluginFileUnpacked = downloadAndExtractPlugin(pluginDownloadUrl, plugin, progress, enterpriseToken) ?: return
        // When the archive does not unpack to exactly one directory, the temporary unpacked tree
        // is removed before giving up.
        val pluginFolder = getPluginFolder(downloadedPluginFileUnpacked)?.toOkioPath() ?: run {
            downloadedPluginFileUnpacked.deleteRecursively()
            return
        }
        // The target name comes from the archive's top-level folder, not from the plugin id.
        val targetFolder = pluginsPath / pluginFolder.name

        try {
            // Clearing the target first keeps a stale folder with the same name from blocking the
            // rename or mixing with the copied files.
            fileSystem.deleteRecursively(targetFolder)

            // delete plugin if it exists
            if (null != foundPluginInfo) {
                fileSystem.deleteRecursively(pluginsPath / foundPluginInfo.unpackedPluginFolderName)
            }

            // The parent is never null here, because targetFolder is a child of pluginsPath.
            fileSystem.createDirectories(targetFolder.parent!!) // Ensure parent exists
            // renameTo only returns false rather than throwing, for example when the downloads
            // directory is on another volume, so a recursive copy with overwrite is the fallback.
            if (!pluginFolder.toFile().renameTo(targetFolder.toFile())) { // Use toFile() for renaming

                // Fallback to copy if rename fails
                pluginFolder.toFile().copyRecursively(targetFolder.toFile(), overwrite = true)
            }
        } catch (t: Exception) {
            org.tinylog.kotlin.Logger.warn(t, "Failed to install Enterprise plugin from $pluginsPath to $targetFolder. ${t.message}")
            return
        } finally {
            // This runs on success and on failure, so the temporary unpacked directory never
            // outlives the call.
            downloadedPluginFileUnpacked.deleteRecursively()
        }
        org.tinylog.kotlin.Logger.info("Toolbox Enterprise plugin installed in $pluginsPath")

        // Settings are updated only after the files are in place, so a failed move leaves the old
        // record as it was.
        enterpriseNotificationManager.addInstalledPluginInfo(item, PluginInfo(pluginId, pluginFolder.name))

        val channel = item.channel
        channelSettingsManager.updateSettings(channel) { channelSettings ->
            val installedInfo = EnterpriseInstalledPlugin(
                url = plugin.url,
                pluginId = pluginId,
                unpackedPluginFolderName = pluginFolder.name
            )
            // The old entry for this plugin id is filtered out before the new one is appended, so
            // a reinstall replaces its record instead of adding a duplicate.
            channelSettings.enterpriseInstalledPlugins =
                channelSettings.enterpriseInstalledPlugins
                    .filter { it.pluginId != pluginId }
                    .plus(installedInfo)
        }
    }

    private suspend fun downloadAndExtractPlugin(
        pluginUrl: HttpUrl,
        plugin: PluginInstallDataV2,
        progress: ActionProgress,
        enterpriseToken: suspend () -> String
    ): File? {
        // A random UUID gives each download its own zip and unpack paths in the shared downloads
        // directory.
        val randomUUID = UUID.randomUUID()
        val pluginId = plugin.enterpriseSetting.value

        // move the plugin initially to downloads, then later into the plugins directory
        val downloadsDirectory = downloadManager.getDownloadDirectory()
        val tempPluginFile: File = downloadsDirectory / "${randomUUID}.zip"
        val tempPluginFileUnpacked: File = downloadsDirectory / "${randomUUID}-unpacked"

        // A failed token lookup is logged and ends the download before any file is created.
        val token = try {
            enterpriseToken()
        } catch (e: Exception) {
            org.tinylog.kotlin.Logger.warn(e, "Failed to get Toolbox Enterprise token to download a plugin $pluginId. ${e.message}")
            return null
        }

        org.tinylog.kotlin.Logger.debug("Downloading $plugin from $pluginUrl")
        val result = downloadManager.getFileDownloader().getFile(
            pluginUrl.toString(),
            tempPluginFile,
            -1,
            progress,
            token
        )
        when (result) {
            is DownloadResult.Downloaded -> org.tinylog.kotlin.Logger.info("Toolbox Enterprise plugin $pluginId is downloaded")
            DownloadResult.Cancelled -> org.tinylog.kotlin.Logger.warn("Toolbox Enterprise plugin $pluginId download cancelled")
            is DownloadResult.Failed -> org.tinylog.kotlin.Logger.error("Toolbox Enterprise plugin $pluginId download failed: ${result.error}")
            is DownloadResult.NotConnected -> org.tinylog.kotlin.Logger.error("Toolbox Enterprise plugin $pluginId download failed, not connected: ${result.error}")
            DownloadResult.NotModified -> org.tinylog.kotlin.Logger.info("Toolbox Enterprise plugin $pluginId not modified")
        }
        // Every result except Downloaded, including NotModified, deletes the target file and
        // aborts the install.
        if (result !is DownloadResult.Downloaded) {
            FileUtil.delete(tempPluginFile)
            return null
        }
        // The zip is deleted in finally whether extraction succeeds or not, and a partly unpacked
        // directory is removed on failure.
        try {
            ApplicationPackageExtractor.extractZip(tempPluginFile, tempPluginFileUnpacked)
        } catch (e: Exception) {
            org.tinylog.kotlin.Logger.warn("Failed to unpack plugin $plugin to $tempPluginFileUnpacked")
            tempPluginFileUnpacked.deleteRecursively()
            return null
        } finally {
            FileUtil.delete(tempPluginFile)
        }
        return tempPluginFileUnpacked
    }

    private fun getPluginDownloadUrl(
        config: TbeMachineConfig,
        plugin: PluginInstallDataV2,
        item: LocalFeedItem
    ): HttpUrl? {
        // toHttpUrlOrNull returns null for anything that is not a valid http or https URL.
        val baseUrl = config.tbeServerUrl.toHttpUrlOrNull()
        if (baseUrl == null) {
            org.tinylog.kotlin.Logger.warn("Failed to parse Toolbox Enterprise URL: ${config.tbeServerUrl}")
            return null
        }
        // newBuilder(link) resolves plugin.url against the server URL: a relative path joins the
        // base, an absolute URL replaces it, and an unresolvable link gives null.
        val pluginDownloadUrl = baseUrl.newBuilder(plugin.url)
        if (pluginDownloadUrl == null) {
            org.tinylog.kotlin.Logger.warn("Failed to parse or resolve plugin installation URL: $plugin")
            return null
        }

        val feedItem = item.feedItem
        // Items without IntelliJ platform data get no URL and no log entry.
        val intelliJPlatform = feedItem.intelliJPlatform ?: return null
        val productCode = intelliJPlatform.productCode.value
        val build = feedItem.build

        // The version value joins the product code and the build with a hyphen, while the build
        // parameter below carries the build value alone.
        val releaseVersionString = "$productCode-$build"

        val request = enterpriseSettingsRequest()

        // The product, version, app type and build parameters are added after the enterprise
        // settings request parameters.
        return pluginDownloadUrl.addEnterpriseSettingsRequest(request)
            .addQueryParameter("product", productCode)
            .addQueryParameter("version", releaseVersionString)
            .addQueryParameter("appType", item.applicationType.value)
            .addQueryParameter("build", build.value)
            .build()
    }

    private fun getPluginFolder(downloadedPluginFileUnpacked: File): File? {
        // listFiles returns null when the path is not a directory or cannot be read, and that case
        // is treated as an empty listing.
        val pluginFiles = downloadedPluginFileUnpacked.listFiles()?.toList() ?: emptyList()
        val pluginFolder = pluginFiles.singleOrNull()

        // Zero entries, several entries, or a single plain file are all rejected, because the
        // install moves exactly one plugin directory.
        if (pluginFolder == null || !pluginFolder.isDirectory) {
            org.tinylog.kotlin.Logger.warn("Unpacked plugin contains incorrect number of file: $pluginFiles")
            return null
        }

        return pluginFolder
    }
}
