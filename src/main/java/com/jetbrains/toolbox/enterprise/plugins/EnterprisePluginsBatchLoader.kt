/*
 * Downloads a batch of enterprise plugins for one tool instance and returns the successful
 * downloads. downloadPlugins needs an active machine config. It drops plugins with not-found
 * metadata and plugins whose download URL cannot be resolved. For each remaining plugin it builds
 * a BatchPluginDownloadData holding the resolved URL, an optional URL for the installed version,
 * and an optional redirect URL. downloadPlugin then runs once per entry concurrently: it skips
 * plugins whose eTag matches, picks a matching downloader, and turns each PluginDownloadResult
 * into a Result or null.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.rest.PluginMetadata
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadData
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.IntelliJBasedOrJBProduct
import com.jetbrains.toolbox.tools.model.IntelliJProductCode
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull

import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Holds no mutable state of its own; every call reads the current config and installed eTags
 * through the injected services.
 */
@VisibleForTesting
class EnterprisePluginsBatchLoader(
    private val availableToolsFacade: AvailableToolsFacade,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterprisePluginETagProvider: EnterprisePluginETagProvider,
    private val enterprisePluginDownloadUrlResolver: EnterprisePluginDownloadUrlResolver,
    private val toolPluginDownloader: List<ToolPluginDownloader>,
    private val enterprisePluginEtagFetcher: EnterprisePluginETagFetcher,
    private val applicationInfoService: ApplicationInfoService,
) {

    /**
     * The returned list has one Result per plugin that downloaded successfully, in input order;
     * up-to-date, skipped and failed plugins are left out.
     */
    suspend fun downloadPlugins(
        toolInstance: ToolInstance,
        pluginInstallDataList: List<PluginInstallDataV2>,
        installedPlugins: LoadedPlugins,
    ): List<Result> {
        val enterprisePluginNames = pluginInstallDataList.map { it.enterpriseSetting.value }
        // The config is read once, so every plugin in this batch resolves against the same machine
        // config.
        val config = enterpriseConfigManager.config.value

        if (config == null) {
            Logger.warn("Unable to download TBE plugins $enterprisePluginNames for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}. No active TBE organization is available")
            return emptyList()
        }

        // Plugins with no compatible version are filtered out before any URL resolution or network
        // work.
        val actionablePlugins = pluginInstallDataList.filter {
            if (it.metadata is PluginMetadata.NotFoundPluginMetadata) {
                Logger.info("Skipping download of TBE plugin ${it.enterpriseSetting.value} as there is no compatible version that could be offered for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
                false
            } else {
                true
            }
        }

        // mapNotNull drops any plugin whose download URL resolves to null, so it is never
        // downloaded.
        val pluginDataList = actionablePlugins.mapNotNull {
            val url = getPluginDownloadUrl(config.machineConfig, it, toolInstance)
                ?: return@mapNotNull null
            val pluginId = PluginId(it.enterpriseSetting.value)
            // The installed version is looked up by plugin id; null means no version is recorded
            // for it.
            val installedVersion = installedPlugins.mapOrDefault(null) { plugins -> plugins[pluginId] }?.pluginVersion

            val requestedData = PluginDownloadData(
                pluginId,
                url,
                it.source?.value,
                (it.metadata as? PluginMetadata.TbePluginMetadata)?.eTag,
            )

            // This is the same install data with its version replaced by the installed one; it is
            // used only to fetch an eTag when no installed eTag is stored.
            val installedDownloadURL = installedVersion
                ?.let { version -> getPluginDownloadUrl(config.machineConfig, it.copy(version = version), toolInstance) }

            // The redirect URL is used only when no plugin is installed yet or the installed version
            // is exactly the requested one.
            val redirectURL = if (installedVersion == null || installedVersion == it.version) {
                (it.metadata as? PluginMetadata.RedirectPluginMetadata)?.url?.toHttpUrlOrNull()
            } else {
                // For example, with 1.2 installed and 1.3 requested, no redirect is used and the
                // plugin downloads from the resolved URL.
                null
            }

            BatchPluginDownloadData(
                data = requestedData,
                exactVersionUrl = installedDownloadURL,
                redirectURL = redirectURL,
            )
        }

        // Returning early avoids opening a coroutine scope when there is nothing to download.
        if (pluginDataList.isEmpty()) return emptyList()
        // Under supervisorScope, a failing download does not cancel its siblings, but awaiting the
        // failed Deferred rethrows its exception.
        return supervisorScope {
            val result = pluginDataList.map {
                async { downloadPlugin(toolInstance, it) }
            }
            // Awaiting in list order keeps the results aligned with the input order, and nulls
            // drop out.
            result.mapNotNull { it.await() }
        }
    }

    /**
     * Returns a Result only for PluginDownloadResult.Success; every other outcome is logged and
     * yields null.
     */
    private suspend fun downloadPlugin(
        toolInstance: ToolInstance,
        batch: BatchPluginDownloadData,
    ): Result? {
        val pluginData = batch.data
        val (pluginId, url) = pluginData
        Logger.info("TBE plugin $pluginId is being downloaded for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")

        // A stored eTag equal to the metadata eTag ends the work here, without picking a
        // downloader or touching the network.
        val installedETag = enterprisePluginETagProvider.getETag(toolInstance, pluginId)
        if (installedETag != null && installedETag == pluginData.eTag) {
            Logger.info("TBE $pluginId is up-to-date according to metadata eTag for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
            return null
        }

        // The first downloader in the list that matches the tool wins, so the list order decides
        // which one is used.
        val downloader = toolPluginDownloader.firstOrNull { it.matches(toolInstance.tool) }

        val downloadedData = if (downloader == null) {
            PluginDownloadResult.Error("Did not find matching downloader for the tool.")
        } else {
            if (batch.redirectURL == null) {
                // Re-use installed eTag if any OR Fetch eTag from official available plugin URL
                val eTag = installedETag ?: batch.exactVersionUrl
                    ?.let { enterprisePluginEtagFetcher.getEtag(it) }
                downloader.downloadZippedPlugin(pluginData, eTag)
            } else {
                // Download from the redirect URL, keeping the installed eTag
                val redirectData = pluginData.copy(url = batch.redirectURL, isRedirect = true)
                downloader.downloadZippedPlugin(redirectData, installedETag)
            }
        }

        // The when is exhaustive over the four outcomes, so a new PluginDownloadResult subtype
        // must be handled here.
        return when (downloadedData) {
            is PluginDownloadResult.NotModified -> {
                Logger.info("TBE $pluginId is up-to-date for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
                null
            }

            is PluginDownloadResult.Error -> {
                Logger.warn("TBE plugin $pluginId downloading has finished with error for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}. ${downloadedData.message}")
                null
            }

            is PluginDownloadResult.VerificationError -> {
                Logger.warn("TBE plugin $pluginId downloading has finished with verification error for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}.")
                null
            }

            is PluginDownloadResult.Success -> {
                // A Success with a null path still produces a Result, even though the download was
                // skipped.
                if (downloadedData.path != null) {
                    Logger.info("TBE plugin $pluginId is downloaded and extracted into ${downloadedData.path} for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
                } else {
                    Logger.info("TBE plugin $pluginId is download skipped for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
                }
                // The Result records the resolved URL even when the bytes came from the redirect
                // URL.
                Result(url.toString(), pluginId, downloadedData)
            }
        }
    }

    /**
     * Get all data necessary to resolve a download url using tools's intellij product code
     */
    private suspend fun getPluginDownloadUrl(
        config: TbeMachineConfig,
        plugin: PluginInstallDataV2,
        toolInstance: ToolInstance,
    ): HttpUrl? {
        // The tool id and build number come from the installed tool, not from the plugin data.
        val toolId = toolInstance.tool.toolId
        val toolBuildNumber = toolInstance.tool.buildNumber

        // Only tools tagged IntelliJBasedOrJBProduct get a product code. If such a tool has no
        // IntelliJ properties in the available tools, the method returns null and the plugin is
        // dropped.
        val productCodeString = if (applicationInfoService.hasTag(toolId, IntelliJBasedOrJBProduct)) {
            val intellijProperties =  availableToolsFacade.tools.queryToolInfoOrNull(ToolPredicate.ByToolId(toolId))?.intelliJProperties
                ?: return null
            intellijProperties.productCode
        } else {
            null
        }

        return enterprisePluginDownloadUrlResolver.resolveUrl(
            config = config,
            toolId = toolId,
            buildNumber = toolBuildNumber,
            productCode = productCodeString?.code,
            pluginUrl = plugin.url,
            pluginVersion = plugin.version,
            pluginChannel = plugin.channel,
            pluginSource = plugin.source?.value,
        )
    }

    /** Represent a plugin download request for a specific version */
    data class BatchPluginDownloadData(
        val data: PluginDownloadData,
        val exactVersionUrl: HttpUrl?,
        val redirectURL: HttpUrl?,
    )

    /**
     * Pairs the plugin id and its resolved download URL with the Success outcome of its download.
     */
    data class Result(
        val url: String,
        val pluginId: PluginId,
        val downloadResult: PluginDownloadResult.Success,
    )
}
