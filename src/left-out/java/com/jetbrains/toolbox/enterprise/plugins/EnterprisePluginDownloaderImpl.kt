/*
 * Downloads a zipped plugin from a URL into the download manager's directory and unpacks it next
 * to the archive. The archive is fetched inside a download session's coroutine context with a
 * one-step progress, passing the caller's ETag and authorizer along. Cancelled, failed,
 * not-connected and not-modified outcomes become Error or NotModified results after the partial
 * archive is deleted. After a completed download, the archive is unpacked and then deleted in any
 * case, and the unpacked directory plus the download's ETag are returned.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.interop.extractZip
import com.jetbrains.toolbox.network.Authorizer
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okio.FileSystem
import org.tinylog.kotlin.Logger

class EnterprisePluginDownloaderImpl(
  private val downloadManager: DownloadManager,
  private val shellEnvironment: ShellEnvironment,
  private val fileSystem : FileSystem
) : EnterprisePluginDownloader {
  override suspend fun downloadZippedPlugin(
    url: HttpUrl,
    authorizer: Authorizer,
    eTag: String?
  ): EnterprisePluginDownloadResult {
    // A fresh UUID names both the archive and the unpacked directory, so calls sharing the
    // download directory use distinct paths.
    val downloadId = UUID.randomUUID()
    val downloadRoot = downloadManager.downloadDirectory
    val tempPluginFile = downloadRoot.resolve("$downloadId.zip")
    val tempPluginFileUnpacked = downloadRoot.resolve("$downloadId-unpacked")

    Logger.debug("Downloading plugin from $url (ETag = $eTag) into $tempPluginFile")
    val downloadResult = ActionProgress(
      steps = 1,
      description = notr("")
    ).use { progress ->
      val downloadSession = downloadManager.createSession()
      withContext(downloadSession) {
        // The file downloader writes straight to the temporary archive path and reports into the
        // single-step ActionProgress.
        downloadManager.fileDownloader.getFile(
          url = url.toString(),
          path = tempPluginFile,
          size = -1L,
          progress = progress,
          authorizer = authorizer,
          eTag = eTag,
          resumeIfPossible = true
        )
      }
    }

    // Leftover files from a non-completed download are removed before the result is classified; if
    // deletion fails, that Error is returned instead, even for a NotModified result.
    if (downloadResult !is DownloadResult.Downloaded) {
      try {
        withContext(Dispatchers.IO) {
          fileSystem.delete(tempPluginFile)
        }
      }
      catch (e: IOException) {
        val error = "Failed to delete $tempPluginFile ($e)"
        Logger.error(error)
        return EnterprisePluginDownloadResult.Error(error)
      }
    }

    if (downloadResult is DownloadResult.Downloaded) {
      Logger.info("Toolbox Enterprise plugin from $url is downloaded")
    }
    else if (downloadResult == DownloadResult.Cancelled) {
      val error = "Toolbox Enterprise plugin download from $url is cancelled"
      Logger.warn(error)
      return EnterprisePluginDownloadResult.Error(error)
    }
    else if (downloadResult is DownloadResult.Failed) {
      val error = "Toolbox Enterprise plugin download from $url is failed: ${downloadResult.error}"
      Logger.error(error)
      return EnterprisePluginDownloadResult.Error(error)
    }
    else if (downloadResult is DownloadResult.NotConnected) {
      val error = "Toolbox Enterprise plugin download from $url is failed, not connected: ${downloadResult.error}"
      Logger.error(error)
      return EnterprisePluginDownloadResult.Error(error)
    }
    else if (downloadResult == DownloadResult.NotModified) {
      Logger.info("Toolbox Enterprise plugin from $url is not modified")
      return EnterprisePluginDownloadResult.NotModified
    }

    try {
      extractZip(shellEnvironment, fileSystem, tempPluginFile, tempPluginFileUnpacked)
      Logger.debug("Unpacked plugin file $tempPluginFile into $tempPluginFileUnpacked")
    }
    catch (t: Exception) {
      val error = "Failed to unpack plugin from $url to $tempPluginFileUnpacked ($t)"
      Logger.warn(error)
      val result = EnterprisePluginDownloadResult.Error(error)
      return result
    }
    finally {
      // A return in this finally block replaces whatever the try or catch produced, so a failed
      // delete yields the delete Error even after an unpack error or a successful unpack.
      try {
        withContext(Dispatchers.IO) {
          fileSystem.delete(tempPluginFile)
        }
      }
      catch (e: IOException) {
        val error = "Failed to delete $tempPluginFile ($e)"
        Logger.error(error)
        return EnterprisePluginDownloadResult.Error(error)
      }
    }

    // The archive is already deleted here; only the unpacked directory remains, and the ETag
    // reported by the download is passed back with it.
    return EnterprisePluginDownloadResult.Success(
      extractedPluginRoot = tempPluginFileUnpacked,
      etag = (downloadResult as DownloadResult.Downloaded).eTag
    )
  }
}
