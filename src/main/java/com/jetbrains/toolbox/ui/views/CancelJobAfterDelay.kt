/*
 * Waits two seconds in the calling coroutine, then cancels the given job.
 */
package com.jetbrains.toolbox.ui.views

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

suspend fun cancelJobAfterDelay(job: Job) {
    delay(2.seconds)
    job.cancel()
}
