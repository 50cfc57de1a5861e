/*
 * Turns plugin download activity reported by the file downloader into enterprise FUS counter
 * events. Each of the three callbacks passes a counter and a filler block to record, and that
 * block sets the event's fields. The HEAD and GET callbacks set timings, the HTTP code and the
 * source, while the result callback sets only the final outcome. Missing durations become zero,
 * and the source is split between the Marketplace host and any other repository.
 */
package com.jetbrains.toolbox.enterprise.fus

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.EnterprisePluginRequestSource.CUSTOM_REPO
import com.jetbrains.toolbox.fus.FusEnums.EnterprisePluginRequestSource.MARKETPLACE
import com.jetbrains.toolbox.fus.FusFieldDescriptions.EnterpriseDownloadResult.Result.CACHE_HIT
import com.jetbrains.toolbox.fus.FusFieldDescriptions.EnterpriseDownloadResult.Result.CACHE_MISS
import com.jetbrains.toolbox.fus.FusFieldDescriptions.EnterpriseDownloadResult.Result.FAIL
import com.jetbrains.toolbox.fus.FusFieldDescriptions.EnterpriseDownloadResult.Result.NOT_FOUND
import com.jetbrains.toolbox.fus.FusFieldDescriptions.EnterpriseDownloadResult.Result.UP_TO_DATE
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.DownloadResult.Downloaded
import com.jetbrains.toolbox.network.DownloadResult.Failed
import com.jetbrains.toolbox.network.DownloadResult.NotModified
import com.jetbrains.toolbox.network.reporter.FileDownloaderMetricsReporter
import com.jetbrains.toolbox.network.reporter.GetStatistics
import com.jetbrains.toolbox.network.reporter.HeadStatistics
import kotlin.time.Duration
import okhttp3.HttpUrl

class EnterpriseFusFileDownloaderMetricsReporter : FileDownloaderMetricsReporter {

  override suspend fun logHeadRequestStatistics(statistics: HeadStatistics): Unit = record(Fus.Counters.Enterprise.pluginHeadRequest) {
    queueDurationMs = statistics.queueDuration.getMsOrZero()
    requestDurationMs = statistics.requestDuration.getMsOrZero()
    totalDurationMs = statistics.totalDuration.getMsOrZero()
    httpCode = statistics.httpCode
    source = statistics.url.toSourceDto()
  }

  override suspend fun logGetRequestStatistics(statistics: GetStatistics): Unit = record(Fus.Counters.Enterprise.pluginGetRequest) {
    queueDurationMs = statistics.queueDuration.getMsOrZero()
    requestDurationMs = statistics.requestDuration.getMsOrZero()
    totalDurationMs = statistics.totalDuration.getMsOrZero()
    downloadDurationMs = statistics.downloadDuration.getMsOrZero()
    averageSpeedMbS = statistics.averageSpeedMbS.toFloat()
    source = statistics.url.toSourceDto()
    sizeBytes = statistics.size
    httpCode = statistics.httpCode
  }

  override suspend fun logDownloadResult(result: DownloadResult): Unit = record(Fus.Counters.Enterprise.pluginDownloadResult) {
    // A Downloaded result served from cache becomes CACHE_HIT, and a Failed result with code 404
    // becomes NOT_FOUND; any other failure code, or a result type not listed here, falls back to
    // FAIL.
    this.result = when (result) {
      is Downloaded -> if (result.fromCache) CACHE_HIT else CACHE_MISS
      is NotModified -> UP_TO_DATE
      is Failed -> if (result.code == 404) NOT_FOUND else FAIL
      else -> FAIL
    }
  }

  /**
   * Only hosts beginning with the Marketplace name count as MARKETPLACE; every other host, such as
   * a company mirror, is CUSTOM_REPO.
   */
  private fun HttpUrl.toSourceDto() = if (host.startsWith("plugins.jetbrains.com")) MARKETPLACE else CUSTOM_REPO

  /**
   * A null duration is recorded as 0 ms, and partial milliseconds are truncated, so 2.7 ms becomes
   * 2.
   */
  private fun Duration?.getMsOrZero(): Long = this?.inWholeMilliseconds ?: 0L
}
