/*
 * Caches a suspending computation's result for a time-to-live, recomputing it under a mutex so
 * that concurrent callers wait for one computation.
 */
package com.jetbrains.toolbox

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CachedValue<T>(private val TTL: Duration = Duration.ofHours(8), private val computeValue: suspend () -> T) {
    private val mutex = Mutex()

    private var lastUpdated = Instant.MIN

    private var value: T? = null

    suspend fun await(): T? {
        return getOrCompute()
    }

    private suspend fun getOrCompute(): T? {
        return mutex.withLock {
            // A null result is never treated as cached, so it is recomputed on every call.
            if (value != null && lastUpdated.plus(TTL) > Instant.now()) value else compute()
        }
    }

    private suspend fun compute(): T {
        // Cleared first so that a throwing computeValue leaves no stale value to serve.
        value = null
        val computedValue = computeValue()
        lastUpdated = Instant.now()
        value = computedValue
        return computedValue
    }
}
