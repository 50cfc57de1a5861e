/*
 * Each method launches or suspends coroutine work. The background/foreground flow picks which
 * schedule applies. When that flow changes, the latest-wins operators cancel the wait under the
 * old schedule and start the new one. A task that throws is logged and the loop goes on, while
 * cancellation still stops it. Disabled suspends until the next switch, and Relaxed runs at its
 * minimum period.
 */
package com.jetbrains.toolbox.platform.backgroundTaskScheduler.impl

import com.jetbrains.toolbox.BACKGROUND_TASK_PERIOD
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler.TaskSchedule
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Runs tasks in [scope]. When the program moves between background and foreground, the waiting task switches to the
 * other schedule at once, measured from its last run ([timeSource]).
 */
class BackgroundTaskSchedulerImpl(
    private val scope: CoroutineScope,
    private val timeSource: TimeSource.WithComparableMarks,
    private val isBackground: Flow<Boolean>,
) : BackgroundTaskScheduler {

    override fun runRepeatingTask(
        relaxedConnectionSchedule: TaskSchedule,
        fastConnectionSchedule: TaskSchedule,
        initialDelay: Duration,
        task: suspend () -> Unit,
    ): Job = scope.launch {
        // initialDelay applies once, before the first run, and not again after a switch.
        delay(initialDelay)
        // lastRun is kept outside collectLatest, so a new schedule measures from the last finished
        // run rather than from the switch.
        var lastRun: ComparableTimeMark? = null
        isBackground.distinctUntilChanged().collectLatest { background ->
            val schedule = if (background) relaxedConnectionSchedule else fastConnectionSchedule
            while (true) {
                // For Disabled, awaitCancellation parks the loop until collectLatest cancels it on
                // the next switch or the scope is cancelled.
                val period = schedule.period() ?: awaitCancellation()
                // The first run has no mark and starts at once. A negative remainder also runs at
                // once: if the last run was 40 minutes ago and the new period is 10 minutes,
                // delay(-30 minutes) returns immediately.
                lastRun?.let { delay(period - it.elapsedNow()) }
                runSafely(task)
                lastRun = timeSource.markNow()
            }
        }
    }

    override suspend fun <T : Any> runUntilNotNull(
        backgroundSchedule: TaskSchedule,
        foregroundSchedule: TaskSchedule,
        initialDelay: Duration,
        task: suspend () -> T?,
    ): T {
        delay(initialDelay)
        // Every switch runs the task at once, then waits the full period after each try. The first
        // non-null value ends the flow through first(), which cancels the loop. Exceptions from
        // the task are not caught here, so they reach the caller.
        return isBackground.distinctUntilChanged().transformLatest { background ->
            val schedule = if (background) backgroundSchedule else foregroundSchedule
            while (true) {
                val period = schedule.period() ?: awaitCancellation()
                task()?.let { emit(it) }
                delay(period)
            }
        }.first()
    }

    override fun runAndSchedule(initialDelay: Duration, task: suspend () -> Unit): Job = scope.launch {
        delay(initialDelay)
        val start = timeSource.markNow()
        var runs = 0
        while (true) {
            runSafely(task)
            runs++
            delay(start + BACKGROUND_TASK_PERIOD * runs - timeSource.markNow())
        }
    }

    /**
     * A Relaxed schedule is run at its min. The max is not read here.
     */
    private fun TaskSchedule.period(): Duration? = when (this) {
        TaskSchedule.Disabled -> null
        is TaskSchedule.Strict -> period
        is TaskSchedule.Relaxed -> min
    }

    private suspend fun runSafely(task: suspend () -> Unit) {
        try {
            task()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.warn(e) { "Background task failed" }
        }
    }
}

