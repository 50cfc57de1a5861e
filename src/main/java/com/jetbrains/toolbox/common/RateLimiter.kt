package com.jetbrains.toolbox.common

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/** Tells whether one more request may be served now. */
fun interface RateLimiter {
    /** True and counted when the request is within the limit. */
    fun ensureRateLimit(): Boolean
}

/** At most [maxRequests] requests in each window of [interval]. */
class SimpleRateLimiter(
    private val interval: Duration = 1.seconds,
    private val maxRequests: Int = 20,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) : RateLimiter {
    private var windowStart: TimeMark = timeSource.markNow()
    private var count = 0

    @Synchronized
    override fun ensureRateLimit(): Boolean {
        if (windowStart.elapsedNow() >= interval) {
            windowStart = timeSource.markNow()
            count = 0
        }
        if (count >= maxRequests) return false
        count++
        return true
    }
}
