/*
 * Records daemon client events per session so they can be reported in windows. Each reporter from
 * createSessionReporter is an inner Session that appends events and updates its state under the
 * collector's one lock. cut then takes and empties every session's events in a single pass.
 */
package com.jetbrains.toolbox.platform.daemon.health

import com.jetbrains.app.daemon.client.DaemonEventsReporter
import com.jetbrains.app.daemon.client.DaemonLaunchResult
import com.jetbrains.toolbox.platform.daemon.DaemonClientScopedEventReporter
import com.jetbrains.toolbox.platform.daemon.health.model.DaemonHealthEvent
import kotlin.time.Duration
import kotlin.uuid.Uuid

/** Gathers the events of every daemon client session until the next reporting window is cut. */
internal class DaemonHealthEventCollector(private val clock: () -> Long = System::currentTimeMillis) {
    /**
     * A single lock is shared by the collector and all its sessions, so cut never sees a session
     * halfway through an update.
     */
    private val lock = Any()
    /**
     * LinkedHashMap keeps the creation order, so snapshots list sessions oldest first. Nothing
     * here removes a session, so every session appears in every cut.
     */
    private val sessions = LinkedHashMap<Uuid, Session>()

    fun createSessionReporter(): DaemonClientScopedEventReporter = synchronized(lock) {
        // Each reporter gets a fresh random id, which becomes its session id in the reports.
        Session(Uuid.random()).also { sessions[it.id] = it }
    }

    /** Takes the events gathered since the last cut; each session keeps its state. */
    fun cut(): DaemonHealthWindowCut = synchronized(lock) {
        // The events are copied into the snapshot before the live list is cleared. State is not
        // reset, so the next window starts from the last known connection.
        val snapshots = sessions.values.map { session ->
            DaemonHealthSessionSnapshot(session.id, session.state, session.events.toList()).also { session.events.clear() }
        }
        DaemonHealthWindowCut(clock(), snapshots)
    }

    private inner class Session(val id: Uuid) : DaemonClientScopedEventReporter {
        /**
         * The required version stays "unknown" until the client reports its start.
         */
        var state = DaemonHealthClientState(requiredDaemonVersion = "unknown", connected = false, currentDaemonVersion = null)
        val events = mutableListOf<DaemonHealthEvent>()

        /**
         * Only the required version changes; events and connection state are kept.
         */
        override fun onDaemonClientStarted(requiredVersion: String) = synchronized(lock) {
            state = state.copy(requiredDaemonVersion = requiredVersion)
        }

        override fun reportLaunchAttempt(
            source: DaemonEventsReporter.LaunchSource,
            launchResult: DaemonLaunchResult,
            totalAttempts: Int,
            consecutiveAttempt: Int,
            duration: Duration,
        ) = synchronized(lock) {
            // The result is sent as a plain string. Only a Failure carries an exit code and only
            // an Exception carries an exception type, and the other cases leave them null.
            val result = when (launchResult) {
                DaemonLaunchResult.Success -> "success"
                is DaemonLaunchResult.Failure -> "failure"
                is DaemonLaunchResult.Exception -> "exception"
            }
            events += DaemonHealthEvent.LaunchAttempt(
                atMs = clock(),
                source = source.name,
                result = result,
                exitCode = (launchResult as? DaemonLaunchResult.Failure)?.exitCode?.value,
                exceptionType = (launchResult as? DaemonLaunchResult.Exception)?.throwable?.javaClass?.name,
                totalAttempts = totalAttempts,
                consecutiveAttempt = consecutiveAttempt,
                durationMs = duration.inWholeMilliseconds,
            )
            // Connected is true only after a successful launch; any failed attempt sets it false.
            state = state.copy(connected = launchResult == DaemonLaunchResult.Success)
        }

        override fun reportDaemonUnresponsiveAfterLaunch(
            source: DaemonEventsReporter.LaunchSource,
            totalAttempts: Int,
            consecutiveAttempt: Int,
        ) = synchronized(lock) {
            // An unresponsive daemon counts as disconnected, whatever the last launch result was.
            events += DaemonHealthEvent.Unresponsive(clock(), source.name, totalAttempts, consecutiveAttempt)
            state = state.copy(connected = false)
        }
    }
}
