/*
 * A property delegate whose reads return the cached value at once; a stale read starts a
 * background recomputation in the given scope. The value and its expiry are shared between readers
 * and the refresh coroutine. A mutex taken only through tryLock keeps refreshes from overlapping.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.datetime.EPOCH
import kotlin.reflect.KProperty
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

class RefreshingValue<T : Any> private constructor(
    private val coroutineScope: CoroutineScope,
    private val TTL: Duration,
    initialValue: T,
    refreshImmediately: Boolean,
    private val computeValue: suspend () -> T,
) {
    @Volatile
    private var value = initialValue
    private val mutex = Mutex()
    /**
     * EPOCH makes the value stale from the start, so the first read starts a refresh while still
     * returning initialValue.
     */
    @Volatile
    private var shouldRefreshAfter =
        if (refreshImmediately) Instant.EPOCH
        else Clock.System.now() + TTL

    companion object {
        fun <T : Any> CoroutineScope.refreshing(
            initialValue: T,
            TTL: Duration = 8.hours,
            computeValue: suspend () -> T,
        ) = RefreshingValue(this, TTL, initialValue, refreshImmediately = true, computeValue)
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (shouldRefreshAfter < Clock.System.now()) {
            tryUpdate()
        }

        return value
    }

    private fun tryUpdate() {
        if (!mutex.tryLock()) {
            return
        }

        // On success, the expiry moves to now plus TTL: refreshed at 10:00 with 8 hours, it goes
        // stale after 18:00. On failure, the expiry stays in the past, so the next read retries.
        coroutineScope.launch {
            try {
                value = computeValue()
                shouldRefreshAfter = Clock.System.now() + TTL
            } catch (t: Throwable) {
                Logger.debug(t, "Couldn't refresh the value")
            } finally {
                mutex.unlock()
            }
        }
    }
}
