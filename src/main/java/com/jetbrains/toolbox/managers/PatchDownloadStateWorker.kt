/*
 * Turns a PatchDownloading state into the next channel event. It checks the disk space for all
 * patches first. It then downloads each patch into the download directory within one download
 * session. Downloaded with the file paths is answered only when every patch arrived. Each download
 * feeds the state's progress, which is closed once the downloads end.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StorageUtils
import com.jetbrains.toolbox.common.filenameFromUrl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.PatchDownloading
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Downloads the patches of an update one after the other. Any failure answers Failed, and the
 * machine falls back to downloading the whole build.
 */
@VisibleForTesting
class PatchDownloadStateWorker(
    private val downloadManager: DownloadManager,
    private val storageUtils: StorageUtils,
) : ChannelStateWorker<PatchDownloading> {

    override val state: KClass<PatchDownloading> get() = PatchDownloading::class

    override suspend fun handle(state: PatchDownloading): ChannelEvent {
        val patches = state.patches.patches
        val totalSize = patches.sumOf { it.downloadSize }
        val freeSpace = storageUtils.getFreeSpace(downloadManager.downloadDirectory, true)
        // The free space must exceed the total: for patches of 100 and 50 bytes, 150 bytes free is
        // not enough.
        if (freeSpace <= totalSize) {
            Logger.error("Downloading patches failed: not enough space, required $totalSize, available $freeSpace")
            return ChannelEvent.Failed()
        }
        val files = mutableListOf<Path>()
        try {
            withContext(downloadManager.createSession()) {
                for (patch in patches) {
                    // The first nine characters of the first checksum are put in front of the
                    // file's name, so two patches whose URLs end in the same name get different
                    // files.
                    val hashPrefix = patch.checksums.firstOrNull()?.value?.take(9)
                    val file = downloadManager.downloadDirectory.resolve(hashPrefix + "-" + filenameFromUrl(patch.downloadUrl))
                    when (val result = downloadManager.fileDownloader.getFile(patch.downloadUrl, file, patch.downloadSize, state.progress)) {
                        is DownloadResult.Downloaded -> files += file
                        is DownloadResult.Error -> {
                            Logger.error("Downloading patch from ${patch.downloadUrl} failed: ${result.error}")
                            // This leaves only the withContext block, so files has fewer entries
                            // than patches: with three patches and an error on the second, files
                            // holds one and Failed is answered.
                            return@withContext
                        }
                        else -> throw CancellationException("Download of ${patch.downloadUrl} cancelled")
                    }
                }
            }
        } catch (e: CancellationException) {
            // The coroutine library's CancellationException is this same class, so cancelling the
            // download coroutine also ends here and requests Cancel.
            return ChannelEvent.Request.Cancel
        } catch (e: Exception) {
            Logger.warn(e, "Patch download failed")
            return ChannelEvent.Failed()
        } finally {
            state.progress.close()
        }
        // An error on one patch leaves files short, which is why the counts are compared.
        return if (files.size == patches.size) ChannelEvent.Downloaded(files) else ChannelEvent.Failed()
    }
}
