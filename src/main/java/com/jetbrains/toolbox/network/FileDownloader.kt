package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import kotlinx.coroutines.flow.first
import okhttp3.Call
import okio.Path

/** Downloads a file with the session of the current coroutine, resuming a partial file. */
interface FileDownloader {
    /**
     * @param exactSize the size the file must have, or -1 when unknown (then a HEAD asks for it)
     * @param eTag the ETag of the copy at hand: an unchanged file is reported as NotModified
     */
    suspend fun getFile(
        url: String,
        targetFile: Path,
        exactSize: Long,
        progress: ActionProgress,
        eTag: String? = null,
        noCache: Boolean = false,
        useRanging: Boolean = true,
    ): DownloadResult
}

/** Cancels this call once [progress] is cancelled. */
internal suspend fun Call.watchCancellation(progress: ActionProgress) {
    progress.state.first { it?.isCanceled == true }
    cancel()
}
