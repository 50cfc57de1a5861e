/*
 * Installs an enterprise-managed plugin into a tool instance: it checks the tool type and whether
 * an organization config is present, downloads the plugin, and passes the result to an installer.
 * installPlugin checks the preconditions and builds the download request.
 * performPluginInstallation fetches an ETag, picks a downloader and branches on the download
 * result. Only a successful download reaches the installer, and every other outcome returns the
 * caller's instance unchanged. If the installer returns null, the downloaded files are deleted on
 * the IO dispatcher.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadData
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.IntelliJBasedOrJBProduct
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl

import okio.FileSystem

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Default implementation of [EnterprisePluginInstallationManager].
 */
@VisibleForTesting
internal class EnterprisePluginInstallationManagerImpl(
    private val fileSystem: FileSystem,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterprisePluginETagProvider: EnterprisePluginETagProvider,
    private val toolPluginDownloader: List<ToolPluginDownloader>,
    private val enterprisePluginInstaller: EnterprisePluginInstaller,
    private val applicationInfoService: ApplicationInfoService,
) : EnterprisePluginInstallationManager {

    /**
     * Every path in this method returns a non-null instance, so the nullable return type is never
     * null here. A skipped installation hands back the input instance as it was.
     */
    override suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginUrl: HttpUrl,
        pluginId: PluginId,
        pluginVersion: BuildNumber?,
        pluginChannel: String,
        pluginSource: EnterprisePluginSource?,
    ): ToolInstance? {
        // Only tools tagged IntelliJBasedOrJBProduct that lack an IntelliJ extension are rejected
        // here. An untagged tool with no extension still goes on to the download step, where the
        // downloader lookup decides what happens.
        if (toolInstance.tool.getIntellijExtension() == null &&
            applicationInfoService.hasTag(
                toolInstance.tool.toolId,
                IntelliJBasedOrJBProduct,
            )
        ) {
            Logger.warn(
                "Unable to install TBE plugin $pluginId for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. " +
                        "Plugin installation for non-intellij based tool is unsupported."
            )
            return toolInstance
        }

        // The config is only checked for presence and is not used afterwards. A null value ends
        // the installation before anything is downloaded.
        enterpriseConfigManager.config.value ?: run {
            Logger.warn(
                "Unable to install TBE plugin $pluginId for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. " +
                        "No active TBE organization is available"
            )
            return toolInstance
        }

        // The source wrapper is reduced to its raw value here and is wrapped into
        // EnterprisePluginSource again before the installer call.
        val pluginDownloadData = PluginDownloadData(pluginId, pluginUrl, pluginSource?.value)

        return performPluginInstallation(
            toolInstance,
            downloadData = pluginDownloadData,
            pluginVersion,
            pluginChannel,
        )
    }

    private suspend fun performPluginInstallation(
        toolInstance: ToolInstance,
        downloadData: PluginDownloadData,
        pluginVersion: BuildNumber?,
        pluginChannel: String,
    ): ToolInstance {
        Logger.info(
            "JetBrains IDE Services plugin ${downloadData.pluginId} is being downloaded for " +
                    "${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} with app type ${toolInstance.tool.toolId}"
        )

        // The ETag goes to the downloader so that an unchanged plugin can come back as NotModified
        // instead of being downloaded again.
        val eTag = enterprisePluginETagProvider.getETag(toolInstance, downloadData.pluginId)
        // The order of the downloader list matters, because the first downloader that matches the
        // tool is used.
        val downloader = toolPluginDownloader.firstOrNull { it.matches(toolInstance.tool) }
        // A missing downloader becomes an Error result, so it is logged and handled the same way
        // as a failed download.
        val pluginDownloadResult = downloader?.downloadZippedPlugin(downloadData, eTag)
            ?: PluginDownloadResult.Error("Did not find matching downloader for the tool.")

        // Only Success falls through this when. Every other result returns early, so
        // pluginDownloadResult is treated as Success after it and its path can be read.
        when (pluginDownloadResult) {
            is PluginDownloadResult.Success -> {}
            is PluginDownloadResult.Error -> {
                Logger.warn(
                    "JetBrains IDE Services plugin ${downloadData.pluginId} installation was " +
                            "interrupted due to download error for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. ${pluginDownloadResult.message}"
                )
                return toolInstance
            }

            is PluginDownloadResult.VerificationError -> return toolInstance

            is PluginDownloadResult.NotModified -> {
                Logger.info(
                    "JetBrains IDE Services plugin ${downloadData.pluginId} is up-to-date for " +
                            toolInstance.channel.displayNameWithVersion(toolInstance.tool)
                )
                return toolInstance
            }
        }

        Logger.info(
            "JetBrains IDE Services plugin ${downloadData.pluginId} is downloaded and extracted into " +
                    "${pluginDownloadResult.path} for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}"
        )

        // The installer receives the URL as a string and always gets forced = false. It receives
        // the plugin channel wrapped as EnterprisePluginChannel.
        val updatedInstance = enterprisePluginInstaller.installPlugin(
            toolInstance = toolInstance,
            pluginId = downloadData.pluginId,
            pluginURL = downloadData.url.toString(),
            buildNumber = pluginVersion,
            pluginChannel = EnterprisePluginChannel(pluginChannel),
            pluginSource = downloadData.source?.let { EnterprisePluginSource(it) },
            forced = false,
            downloadResult = pluginDownloadResult,
        )

        // Files are removed only when the installer produced no instance and the download reported
        // a path.
        if (updatedInstance == null && pluginDownloadResult.path != null) {
            withContext(Dispatchers.IO) {
                // Installation produced no updated instance, so the downloaded plugin is removed
                fileSystem.deleteRecursively(pluginDownloadResult.path!!)
            }
        }

        // If the installer returns null, the method falls back to the instance it was given.
        return updatedInstance ?: toolInstance
    }
}
