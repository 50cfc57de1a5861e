package com.jetbrains.toolbox.platform.backgroundTaskScheduler

import kotlin.time.Duration
import kotlinx.coroutines.Job

/**
 * Runs periodic work, at one pace while the program is in the background and at another while the user has a window
 * open.
 */
interface BackgroundTaskScheduler {
    /** How often a task runs: not at all, every [period], or every [min] to [max] (the scheduler picks). */
    sealed interface TaskSchedule {
        data object Disabled : TaskSchedule

        data class Strict(val period: Duration) : TaskSchedule

        data class Relaxed(val min: Duration, val max: Duration) : TaskSchedule
    }

    /**
     * Runs [task] after [initialDelay] and then repeatedly: by [relaxedConnectionSchedule] in the background, by
     * [fastConnectionSchedule] in the foreground. Cancel the returned job to stop.
     */
    fun runRepeatingTask(
        relaxedConnectionSchedule: TaskSchedule,
        fastConnectionSchedule: TaskSchedule,
        initialDelay: Duration = Duration.ZERO,
        task: suspend () -> Unit,
    ): Job

    /** Like [runRepeatingTask], until [task] gives a value, which is returned. */
    suspend fun <T : Any> runUntilNotNull(
        backgroundSchedule: TaskSchedule,
        foregroundSchedule: TaskSchedule,
        initialDelay: Duration = Duration.ZERO,
        task: suspend () -> T?,
    ): T

    /** Runs [task] after [initialDelay] and then once per BACKGROUND_TASK_PERIOD, in background and foreground alike. */
    fun runAndSchedule(initialDelay: Duration, task: suspend () -> Unit): Job
}
