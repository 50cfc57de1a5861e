/*
 * Records time marks at stages of one HTTP call and turns them into durations. Queue time runs
 * from call start to the first real call, download time covers the body, request time starts at
 * the first real call, and total time spans the whole call. Each duration stays null when its
 * starting mark was never set.
 */
package com.jetbrains.toolbox.network

import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class CallTiming(private val timeSource: TimeSource) {
  private var callStartMark: TimeMark? = null
  private var firstRealCallMark: TimeMark? = null
  private var bodyStartMark: TimeMark? = null

  var totalDuration: Duration? = null
    private set

  var queueDuration: Duration? = null
    private set

  var requestDuration: Duration? = null
    private set

  var downloadDuration: Duration? = null
    private set

  var lastBodySize: Long? = null
    private set

  var lastHttpCode: Int? = null
    private set

  fun markCallStart() {
    callStartMark = timeSource.markNow()
  }

  fun markFirstRealCall() {
    // Later calls keep the first mark, so the queue duration is measured only once per instance.
    if (firstRealCallMark == null) {
      firstRealCallMark = timeSource.markNow()
      queueDuration = callStartMark?.elapsedNow()
    }
  }

  fun markBodyStart() {
    bodyStartMark = timeSource.markNow()
  }

  fun markBodyEnd(byteCount: Long) {
    downloadDuration = bodyStartMark?.elapsedNow()
    requestDuration = firstRealCallMark?.elapsedNow()
    lastBodySize = byteCount
  }

  fun markHeadersEnd(code: Int) {
    lastHttpCode = code
  }

  fun markCallEnd() {
    totalDuration = callStartMark?.elapsedNow()
    if (requestDuration == null) { // no body end was recorded
      requestDuration = firstRealCallMark?.elapsedNow()
    }
  }
}
