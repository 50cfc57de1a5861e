/*
 * Downloads a zipped plugin for IntelliJ-based tools, optionally checks its checksum, and unpacks
 * it into a fresh temp directory. The caller gets that directory back in a Success result,
 * together with the eTag and the orphaned-binaries cleaner. The zip is saved in the download
 * manager's directory under a name built by pluginUniqueName. A non-success download result is
 * passed back unchanged. A failed verification or unpack deletes the downloaded zip before an
 * error result is returned.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.interop.extractZip
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.IntelliJBasedOrJBProduct
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstalledTool

import java.io.IOException

import kotlin.uuid.Uuid

import okio.FileSystem
import okio.Path.Companion.toOkioPath

import org.tinylog.kotlin.Logger

class IntelliJPluginDownloaderImpl(
    private val downloadManager: DownloadManager,
    private val shellEnvironment: ShellEnvironment,
    private val fileSystem: FileSystem,
    private val intelliJPluginVerifier: IntelliJPluginVerifier?,
    private val toolPluginCleaner: ToolPluginOrphanedBinariesCleaner,
    private val fileUtils: FileUtils,
    private val applicationInfoService: ApplicationInfoService,
    name: String? = null
) : PluginDownloaderCommon(downloadManager, fileSystem), ToolPluginDownloader {
    /**
     * Temp directory prefix: a name of "foo" gives "foo-intellij-plugin", and a null name gives
     * just "intellij-plugin".
     */
    private val prefix = (name?.let { "$it-" } ?: "") + "intellij-plugin"

    override suspend fun downloadZippedPlugin(
        pluginDownloadData: PluginDownloadData,
        eTag: String?
    ): PluginDownloadResult {
        val downloadedFile = downloadManager.downloadDirectory
            .resolve(pluginUniqueName(pluginDownloadData))

        val downloadResult = downloadZippedPlugin(
            url = pluginDownloadData.url,
            pluginId = pluginDownloadData.pluginId,
            eTag = eTag,
            to = downloadedFile
        )

        if (downloadResult !is PluginDownloadResult.Success) {
            return downloadResult
        }

        // A null verifier yields null here, which the when handles like Skipped, so the plugin is
        // unpacked without any checksum check.
        val pluginIntegrityResult = intelliJPluginVerifier?.verifyZippedPlugin(downloadedFile, pluginDownloadData.pluginId)
        when (pluginIntegrityResult) {
            IntelliJPluginVerifier.Result.Failure -> {
                Logger.warn("Checksum verification failed for plugin downloaded from ${pluginDownloadData.url}")
                // The zip is deleted before returning so a file that failed verification does not
                // stay in the download directory.
                deleteFile(downloadedFile)
                return PluginDownloadResult.VerificationError
            }
            IntelliJPluginVerifier.Result.Success -> {
                Logger.debug("Checksum verification successful for plugin downloaded from ${pluginDownloadData.url}")
            }
            null, IntelliJPluginVerifier.Result.Skipped -> {
                Logger.debug("Checksum verification skipped for plugin downloaded from ${pluginDownloadData.url}")
            }
        }

        // The temp directory is created only after verification passes or is skipped, so earlier
        // exits leave no temp directory behind.
        val tempPluginFileUnpacked = fileUtils.createTempDirectory(prefix).toOkioPath()
        try {
            extractZip(
                shellEnvironment,
                fileSystem,
                downloadedFile,
                tempPluginFileUnpacked
            )

            Logger.debug("Unpacked plugin file $downloadedFile into $tempPluginFileUnpacked")

            // On success the downloaded zip stays where it is, and only the unpacked directory is
            // handed to the caller.
            return PluginDownloadResult.Success(
                path = tempPluginFileUnpacked,
                eTag = downloadResult.eTag,
                toolPluginCleaner = toolPluginCleaner
            )
        } catch (t: Exception) {
            Logger.warn("Failed to unpack plugin from ${pluginDownloadData.url} to $tempPluginFileUnpacked ($t)")
            // Cleanup of a partial extraction is best-effort. runCatching swallows its errors so
            // that deleting the zip below still runs.
            runCatching { fileSystem.deleteRecursively(tempPluginFileUnpacked) }
            try {
                deleteFile(downloadedFile)
            } catch (e: IOException) {
                // If the zip can't be deleted, this failure result replaces the unpack error.
                return failedToDelete(e, downloadedFile)
            }
            return PluginDownloadResult.Error("Failed to unpack plugin from ${pluginDownloadData.url} to $tempPluginFileUnpacked ($t)")
        }
    }

    /**
     * The cast to EphemeralTool runs only when the tag check succeeds, because && short-circuits.
     * A match also needs an IntelliJ extension.
     */
    override fun matches(tool: InstalledTool) =
        applicationInfoService.hasTags(tool.toolId, IntelliJBasedOrJBProduct)
                && (tool as EphemeralTool).getIntellijExtension() != null


    /**
     * A redirect is named from its URL. A missing or blank eTag gives a random name, so each such
     * download goes to a new file. Otherwise the plugin id and eTag are joined before conversion:
     * for example, id "a" and eTag "x1" give "ax1".
     */
    internal fun pluginUniqueName(pluginDownloadData: PluginDownloadData): String =
        when {
            pluginDownloadData.isRedirect -> pluginDownloadData.url.toString().toUuid()
            pluginDownloadData.eTag.isNullOrBlank() -> Uuid.random()
            else -> "${pluginDownloadData.pluginId.id}${pluginDownloadData.eTag}".toUuid()
        }.toString()
}
