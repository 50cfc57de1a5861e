/*
 * Downloads a zipped plugin from a URL into a target path and maps the downloader's outcome onto
 * PluginDownloadResult, logging each case. Subclasses call downloadZippedPlugin, which uses
 * deleteFile and failedToDelete to clear the target after any outcome other than a completed
 * download. If that delete throws, the delete error is returned instead of the download outcome.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.platform.tools.PluginId
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

open class PluginDownloaderCommon(private val downloadManager: DownloadManager, private val fileSystem: FileSystem) {

	protected suspend fun downloadZippedPlugin(
		url: HttpUrl,
		pluginId: PluginId,
		eTag: String?,
		to: Path,
	): PluginDownloadResult {
		Logger.debug { "Downloading plugin from $url (plugin ID = $pluginId, ETag = $eTag) into $to" }
		val downloadResult = ActionProgress(1, notr("")).use {
			// The download runs in the coroutine context of a fresh session from the download
			// manager, and use closes the progress object whether getFile returns or throws.
			withContext(downloadManager.createSession()) {
				downloadManager.fileDownloader.getFile(url.toString(), to, -1L, it, eTag, true)
			}
		}
		// Anything but a completed download leaves no usable file behind
		if (downloadResult !is DownloadResult.Downloaded) {
			try {
				// This also runs for NotModified, so the file at the target path is removed even
				// when the server reports no change.
				deleteFile(to)
			} catch (e: IOException) {
				return failedToDelete(e, to)
			}
		}
		return when (downloadResult) {
			is DownloadResult.Downloaded -> {
				Logger.info("Plugin from $url is downloaded")
				PluginDownloadResult.Success(to, downloadResult.eTag)
			}

			is DownloadResult.Failed -> {
				val errorMessage = "Plugin download from $url is failed: ${downloadResult.error}"
				Logger.error(errorMessage)
				PluginDownloadResult.Error(errorMessage)
			}

			is DownloadResult.NotConnected -> {
				val errorMessage = "Plugin download from $url is failed, not connected: ${downloadResult.error}"
				Logger.error(errorMessage)
				PluginDownloadResult.Error(errorMessage)
			}

			DownloadResult.Cancelled -> {
				val errorMessage = "Plugin download from $url is cancelled"
				Logger.warn(errorMessage)
				PluginDownloadResult.Error(errorMessage)
			}

			DownloadResult.NotModified -> {
				Logger.info("Plugin from $url is not modified")
				PluginDownloadResult.NotModified
			}
		}
	}

	protected suspend fun deleteFile(path: Path) {
		// The okio delete blocks, so it runs on the IO dispatcher.
		withContext(Dispatchers.IO) { fileSystem.delete(path) }
	}

	protected fun failedToDelete(e: IOException, path: Path): PluginDownloadResult {
		Logger.error("Failed to delete $path ($e)")
		return PluginDownloadResult.Error("Failed to delete $path ($e)")
	}

}
