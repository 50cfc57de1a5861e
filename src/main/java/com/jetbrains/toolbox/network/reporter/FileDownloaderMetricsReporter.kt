package com.jetbrains.toolbox.network.reporter

import com.jetbrains.toolbox.network.DownloadResult
import kotlin.time.Duration
import okhttp3.HttpUrl

/** Receives the timing of each HEAD and GET a file download makes, and its result. */
interface FileDownloaderMetricsReporter {
    suspend fun logHeadRequestStatistics(statistics: HeadStatistics) {}

    suspend fun logGetRequestStatistics(statistics: GetStatistics) {}

    suspend fun logDownloadResult(result: DownloadResult) {}
}

class HeadStatistics(
    val queueDuration: Duration?,
    val requestDuration: Duration?,
    val totalDuration: Duration?,
    val httpCode: Int,
    val url: HttpUrl,
)

class GetStatistics(
    val queueDuration: Duration?,
    val requestDuration: Duration?,
    val totalDuration: Duration?,
    val downloadDuration: Duration?,
    val size: Long,
    val httpCode: Int,
    val url: HttpUrl,
) {
    /** Megabytes per second over the body transfer; 0 when nothing was timed. */
    val averageSpeedMbS: Double
        get() {
            val seconds = downloadDuration?.inWholeMilliseconds?.takeIf { it > 0 }?.div(1000.0) ?: return 0.0
            return size / (1024.0 * 1024.0) / seconds
        }
}
