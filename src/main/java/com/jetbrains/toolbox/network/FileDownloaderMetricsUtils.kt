/*
 * Copies a finished CallTiming into HEAD or GET statistics for a URL. Durations pass through as
 * nullable values. A missing HTTP code or body size becomes 0, so a call that never received
 * headers reports code 0.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.network.reporter.GetStatistics
import com.jetbrains.toolbox.network.reporter.HeadStatistics
import okhttp3.HttpUrl
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal fun fusHeadStatistics(url: HttpUrl, timing: CallTiming) = HeadStatistics(
  queueDuration = timing.queueDuration,
  requestDuration = timing.requestDuration,
  totalDuration = timing.totalDuration,
  httpCode = timing.lastHttpCode ?: 0,
  url = url
)

@VisibleForTesting
internal fun fusGetStatistics(url: HttpUrl, timing: CallTiming) = GetStatistics(
  queueDuration = timing.queueDuration,
  requestDuration = timing.requestDuration,
  totalDuration = timing.totalDuration,
  downloadDuration = timing.downloadDuration,
  size = timing.lastBodySize ?: 0,
  httpCode = timing.lastHttpCode ?: 0,
  url = url
)
