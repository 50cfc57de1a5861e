/*
 * Reports daemon health once per window. A repeating task cuts the collector's events, turns each
 * session snapshot into a report, queues the reports with the sender and asks it to send them. A
 * separate coroutine watches the settings and clears the sender's queue each time reporting turns
 * off.
 */
package com.jetbrains.toolbox.platform.daemon.health

import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler.TaskSchedule
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.daemon.health.model.DaemonHealthReport
import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Once per window, turns the collected daemon events into reports and uploads them while the user allows
 * statistics; reports wait in the sender's queue across failed uploads and are dropped when statistics are
 * turned off. Without a machine id nothing is ever sent.
 */
internal class DaemonHealthReportWorker(
    private val collector: DaemonHealthEventCollector,
    private val machineId: DaemonHealthMachineId,
    private val sender: DaemonHealthReportSender,
    private val settings: StateFlow<SelfSettings>,
    backgroundTaskScheduler: BackgroundTaskScheduler,
    coroutineScope: CoroutineScope,
) {
    /**
     * Both jobs start from the constructor and run in their own scopes, so creating the worker is
     * enough to start reporting.
     */
    init {
        coroutineScope.launch {
            // forcedDisabled is fixed at construction. A worker created without a machine id never
            // counts as enabled there.
            ReportingEnabledFlow(settings.map { it.statistics.sendStatistics && it.advanced.daemonHealthReporting }, forcedDisabled = machineId.value == null)
                .collect { enabled -> if (!enabled) sender.clearPending() }
        }
        // The first window is cut ten minutes after start. Later windows follow the foreground or
        // background schedule.
        backgroundTaskScheduler.runRepeatingTask(
            relaxedConnectionSchedule = TaskSchedule.Relaxed(1.hours, 2.hours),
            fastConnectionSchedule = TaskSchedule.Strict(1.hours),
            initialDelay = 10.minutes,
        ) { reportWindow() }
    }

    /**
     * All three must hold: a machine id, statistics sending on, and daemon health reporting on.
     */
    fun isReportingEnabled(): Boolean = machineId.value != null && settings.value.statistics.sendStatistics && settings.value.advanced.daemonHealthReporting

    suspend fun reportWindow() {
        // The cut comes before the checks, so events gathered while reporting is off are thrown
        // away rather than carried into a later window.
        val cut = collector.cut()
        val id = machineId.value ?: return
        if (!isReportingEnabled()) return
        // Each session gives one report, and every report from the same cut shares the cut's end
        // time.
        sender.enqueue(cut.snapshots.map { it.toReport(id.toHexDashString(), cut.endedAtMs) })
        sender.sendPending(ReportingEnabledCheck(this))
    }

    /**
     * Ids are sent in their hex-dash string form.
     */
    private fun DaemonHealthSessionSnapshot.toReport(machineId: String, endedAtMs: Long) = DaemonHealthReport(
        machineId = machineId,
        sessionId = sessionId.toHexDashString(),
        windowEndedAtMs = endedAtMs,
        requiredDaemonVersion = state.requiredDaemonVersion,
        connected = state.connected,
        currentDaemonVersion = state.currentDaemonVersion,
        events = events,
    )
}

/** Passes values on, as false while reporting is forced off. */
internal class ReportingEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
    private val forcedDisabled: Boolean,
) : FlowCollector<Boolean> {
    /**
     * While forcedDisabled is true, every value becomes false. Otherwise values pass through
     * unchanged.
     */
    override suspend fun emit(value: Boolean) = downstream.emit(value && !forcedDisabled)
}
