/*
 * Runs suspending work and, only when an EnterpriseFusContext is in the coroutine context, logs it
 * as a FUS event with its start time and duration. The public measure overloads wrap the block's
 * plain result with an empty filler and hand off to the matching measureWithProperties. That
 * function looks up the context, times the block through the private measured helper, then writes
 * the context id, timing and filler data into the event. record logs an untimed event stamped with
 * the current time under the same context rule.
 */
package com.jetbrains.toolbox.enterprise.fus

import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.fus.FusFieldDescriptions.EnterpriseTimedEvent
import com.jetbrains.toolbox.fus.FusFieldDescriptions.EnterpriseTimedToolEvent
import com.jetbrains.toolbox.fus.FusFieldDescriptions.EnterpriseTimestampEvent
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext

/**
 * Method to log timed [event] for [func].
 */
suspend fun <D : EnterpriseTimedEvent, T> measure(
    event: VarargEventId<D>,
    func: suspend CoroutineScope.() -> T,
): T = measureWithProperties(event) {
    // Wrapping with the default filler means no event fields beyond the standard ones are set.
    measured(func())
}

/**
 * Method to log timed [event] for [func]. [Measured.filler] used to fill any additional data for this event.
 */
suspend fun <D : EnterpriseTimedEvent, T> measureWithProperties(
    event: VarargEventId<D>,
    func: suspend CoroutineScope.() -> Measured<T, D>,
): T = coroutineScope {
    val ctx = currentCoroutineContext()[EnterpriseFusContext.Key]
    if (ctx == null) {
        // Without a context the block runs untimed, nothing is logged and the filler is never
        // called.
        func().result
    } else {
        measured(func) { it, startedAt, timeDuration ->
            val duration = timeDuration.inWholeMilliseconds
            ctx.statisticsManager.logger.logVararg(event) {
                this.id = ctx.id
                this.totalTiming = FusFieldDescriptions.totalTimingField.buildValue {
                    this.startedAt = startedAt
                    this.finishedAt = startedAt + duration
                    durationMs = duration
                }
                // The filler runs after id and totalTiming are assigned, so any of those fields it
                // sets replace the standard values.
                it.filler(this, it.result)
            }
        }
    }
}

/**
 * Method to log timed [event] for [func]. Adds [ToolInstance] data for this event.
 */
suspend fun <D : EnterpriseTimedToolEvent, T> measure(
    event: VarargEventId<D>,
    toolInstance: ToolInstance,
    func: suspend CoroutineScope.() -> T,
): T = measureWithProperties(event, toolInstance) {
    measured(func())
}

/**
 * Method to log timed [event] for [func]. Adds [ToolInstance] data for this event. [Measured.filler] used to fill any additional data for this event.
 */
suspend fun <D : EnterpriseTimedToolEvent, T> measureWithProperties(
    event: VarargEventId<D>,
    toolInstance: ToolInstance,
    func: suspend CoroutineScope.() -> Measured<T, D>,
): T = coroutineScope {
    val ctx = currentCoroutineContext()[EnterpriseFusContext.Key]
    if (ctx == null) {
        func().result
    } else {
        measured(func) { it, startedAt, timeDuration ->
            val duration = timeDuration.inWholeMilliseconds
            ctx.statisticsManager.logger.logVararg(event) {
                this.id = ctx.id
                this.totalTiming = FusFieldDescriptions.totalTimingField.buildValue {
                    this.startedAt = startedAt
                    this.finishedAt = startedAt + duration
                    durationMs = duration
                }
                // The tool id comes from the instance's hash code, so instances with equal hash
                // codes are reported under the same id.
                this.toolId = toolInstance.hashCode().toString()
                it.filler(this, it.result)
            }
        }
    }
}

/**
 * The default filler leaves the event untouched.
 */
fun <T, D> measured(value: T, filler: D.(T) -> Unit = { _ -> }): Measured<T, D> =
    Measured(value, filler)

private suspend fun <D, T> measured(
    func: suspend CoroutineScope.() -> Measured<T, D>,
    register: suspend (Measured<T, D>, Long, Duration) -> Unit,
): T = coroutineScope {
    // Wall-clock time supplies startedAt, while the monotonic mark gives a duration that system
    // clock changes cannot skew.
    val ds = System.currentTimeMillis()
    val mark = TimeSource.Monotonic.markNow()
    val res = func()
    val de = mark.elapsedNow()
    // register is reached only if func returns normally, so a thrown exception propagates and no
    // event is logged.
    register(res, ds, de)
    return@coroutineScope res.result
}

/**
 * Logs regular [event] with [EnterpriseFusContext.id].
 */
suspend fun <D : EnterpriseTimestampEvent> record(event: VarargEventId<D>, filler: D.() -> Unit) =
    coroutineScope {
        // Without a context this returns Unit early, so neither the event nor the filler runs.
        val ctx = currentCoroutineContext()[EnterpriseFusContext.Key] ?: return@coroutineScope
        ctx
            .statisticsManager
            .logger
            .logVararg(event) {
                this.id = ctx.id
                this.timestamp = System.currentTimeMillis()
                filler()
            }
    }
