/*
 * Handles the Downloading channel state. It checks free disk space, builds a download URL tagged
 * with install type and device id, and fetches the build file into the download manager's
 * directory within a new download session. It then turns the outcome into a channel event:
 * Downloaded with the file path, InstallFailed for a server error or thrown exception, or a Cancel
 * request on cancellation. The state's progress object is closed after any download attempt, but
 * not when the space check fails first.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StorageUtils
import com.jetbrains.toolbox.URIBuilder
import com.jetbrains.toolbox.common.filenameFromUrl
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.Downloading
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class DownloadStateWorker(
    val downloadManager: DownloadManager,
    private val storageUtils: StorageUtils,
    private val idesMetrics: IDESMetrics,
    private val deviceId: String
) : ChannelStateWorker<Downloading> {

    override val state: KClass<Downloading> get() = Downloading::class

    override suspend fun handle(state: Downloading): ChannelEvent {
        val toolBuild = state.build.build
        val tempDirectory = downloadManager.downloadDirectory
        // Takes the first nine characters (indices 0 through 8) of the first checksum as a file
        // name prefix, e.g. checksum abcdef0123… and a URL ending in app.tar.gz give
        // abcdef012-app.tar.gz.
        val hashPrefix = toolBuild.checksums.firstOrNull()?.value?.substring(0..8)
        val downloadedFile = tempDirectory.resolve(hashPrefix + "-" + filenameFromUrl(toolBuild.downloadUrl))
        val freeSpace = storageUtils.getFreeSpace(downloadManager.downloadDirectory, true)
        val url = prepareUrl(state)
        // Equal values also fail: with 500 bytes free and a 500-byte download, the result is
        // NotEnoughDiskSpace carrying both numbers.
        if (freeSpace <= toolBuild.downloadSize) {
            Logger.error("Downloading from $url failed: not enough space, required ${toolBuild.downloadSize}, available $freeSpace")
            return ChannelEvent.InstallFailed(
                FailedUpdate.Reason.Failed.NotEnoughDiskSpace(
                    toolBuild.downloadSize,
                    freeSpace
                )
            )
        } else {
            try {
                // The fetch runs in the context returned by a fresh session, and its duration is
                // recorded under the tool_download metric.
                val coroutineScope = downloadManager.createSession()
                when (val result = withContext(coroutineScope) {
                    idesMetrics.measureDuration("tool_download") {
                        downloadManager.fileDownloader.getFile(
                            url,
                            downloadedFile,
                            toolBuild.downloadSize,
                            state.progress
                        )
                    }
                }) {
                    is DownloadResult.Downloaded -> {
                        return ChannelEvent.Downloaded(downloadedFile)
                    }

                    is DownloadResult.Error -> {
                        Logger.error("Downloading from $url failed: ${result.error}")
                        return ChannelEvent.InstallFailed(
                            FailedUpdate.Reason.Failed.ServerError(
                                url,
                                result.error
                            )
                        )
                    }

                    // Any other result means the download was cancelled
                    else -> {
                        return ChannelEvent.Request.Cancel
                    }
                }
            } catch (ex: CancellationException) {
                // Caught before the general Exception handler so that cancellation becomes a
                // Cancel request rather than an install failure.
                return ChannelEvent.Request.Cancel
            } catch (ex: Exception) {
                Logger.warn(ex, "Download failed")
                // The failure reason is the exception's simple class name followed by its message,
                // e.g. "IOException: Connection reset".
                return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.Other("${ex::class.simpleName}: ${ex.message}"))
            } finally {
                // Runs after every return or exception in the try block, so progress reporting
                // ends with the fetch.
                state.progress.close()
            }
        }
    }

    @VisibleForTesting
    fun prepareUrl(state: Downloading): String {
        val urlBuilder = URIBuilder(state.build.build.downloadUrl)
        val installType = when (state.tool) {
            is InstallingTool -> "install"
            else -> when (state.changeOptions.downgrade?.build) {
                // A tool that is not being installed counts as a downgrade when the downloaded
                // build equals the build in its pending downgrade option.
                state.build -> "downgrade"
                else -> {
                    if (state.tool is InstalledTool) {
                        "update"
                    } else {
                        // For any other tool state, no install_type parameter is added.
                        Logger.warn("Unknown tool state to prepare url for toolId=${state.tool.toolId}")
                        null
                    }
                }
            }
        }
        if (installType != null) {
            urlBuilder["install_type"] = installType
        }
        // user_id is added whatever the install type.
        urlBuilder["user_id"] = deviceId

        return urlBuilder.build().toString()
    }
}
