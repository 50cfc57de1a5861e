/*
 * Builds daemon failure events from the launch reports it receives. It keeps a list of failure
 * lines that every method changes under the object's monitor. A success turns the collected lines
 * into a Recovered or TEMPORARY event, and a failure from the last launch source turns them into a
 * PERSISTENT one. Events go to a replaying shared flow.
 */
package com.jetbrains.toolbox.platform.daemon.diagnostics

import com.jetbrains.app.daemon.client.DaemonEventsReporter
import com.jetbrains.app.daemon.client.DaemonLaunchResult
import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.tinylog.kotlin.Logger

/**
 * Turns the daemon client's launch attempts into failure events: a failed attempt followed by a successful one is a
 * temporary failure, a run of attempts where every source failed is a persistent one. The last event is kept for
 * a subscriber that comes later.
 */
class PersistentDaemonFailureReporter : DaemonEventsReporter {
    /**
     * Holds the lines for failures since the last success, the client start, or the last
     * persistent report from a launch.
     */
    private val failedAttempts = mutableListOf<String>()
    /**
     * replay = 1 gives a late subscriber the last event. The extra buffer lets tryEmit, which
     * never suspends, succeed while subscribers lag by up to 16 events.
     */
    private val _events = MutableSharedFlow<DaemonFailureEvent>(replay = 1, extraBufferCapacity = 16)
    val events: SharedFlow<DaemonFailureEvent> = _events

    @Synchronized
    override fun onDaemonClientStarted(requiredVersion: String) {
        failedAttempts.clear()
    }

    @Synchronized
    override fun reportLaunchAttempt(
        source: DaemonEventsReporter.LaunchSource,
        launchResult: DaemonLaunchResult,
        totalAttempts: Int,
        consecutiveAttempt: Int,
        duration: Duration,
    ) {
        // The list is copied before it is cleared, because the event would otherwise hold the
        // emptied list. No earlier failures gives Recovered, and any earlier failures give
        // TEMPORARY.
        if (launchResult == DaemonLaunchResult.Success) {
            val failed = failedAttempts.toList()
            failedAttempts.clear()
            emit(if (failed.isEmpty()) DaemonFailureEvent.Recovered else failure(DaemonFailureKind.TEMPORARY, failed))
            return
        }
        failedAttempts += "attempt $totalAttempts ($source, $duration): $launchResult"
        // A run counts as persistent only when the failure comes from the last LaunchSource entry.
        // With entries A and B, a failure from A only adds a line, and a failure from B then
        // reports both lines.
        if (source == DaemonEventsReporter.LaunchSource.entries.last()) {
            emit(failure(DaemonFailureKind.PERSISTENT, failedAttempts.toList()))
            failedAttempts.clear()
        }
    }

    @Synchronized
    override fun reportDaemonUnresponsiveAfterLaunch(
        source: DaemonEventsReporter.LaunchSource,
        totalAttempts: Int,
        consecutiveAttempt: Int,
    ) {
        // This path does not clear the list, so the line also appears in the next event.
        failedAttempts += "attempt $totalAttempts ($source): the daemon did not answer after its launch"
        emit(failure(DaemonFailureKind.PERSISTENT, failedAttempts.toList()))
    }

    private fun failure(kind: DaemonFailureKind, attempts: List<String>) =
        DaemonFailureEvent.Failure(DaemonFailureDiagnostics(kind, attempts))

    private fun emit(event: DaemonFailureEvent) {
        Logger.info { "Daemon failure event: $event" }
        _events.tryEmit(event)
    }
}
