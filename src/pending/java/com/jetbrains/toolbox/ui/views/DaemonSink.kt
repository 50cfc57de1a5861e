package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.app.daemon.endpoints.test.client.DaemonTestApi
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

/**
 * Reports the outcome of a daemon call that asks for an IllegalStateException, then clears the
 * status after two seconds.
 */
private suspend fun runThrowExceptionTest(
    testApi: DaemonTestApi,
    statusMessage: MutableState<String?>,
) {
    try {
        testApi.exceptions("IllegalStateException", "initiated by daemon kitchen sink")
        statusMessage.value = "OK"
    } catch (error: Throwable) {
        // Any Throwable is shown as ClassName(message); a result of OK means the call returned
        // without throwing.
        statusMessage.value = "${error::class.java.simpleName}(${error.message})"
    }

    // Keep the result visible for a moment, then clear it
    delay(2.toDuration(DurationUnit.SECONDS))
    statusMessage.value = null
}
