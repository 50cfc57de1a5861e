/*
 * Runs two background coroutines that turn daemon connection changes and periodic status polls
 * into telemetry reports. The connection reporter pairs each connect with the preceding
 * disconnect, or with the start mark, to report connect latency, and each disconnect with the last
 * connect to report uptime. The heartbeat loop polls status on the IO dispatcher, samples the
 * daemon process's resident memory and CPU time through OSHI, and reports CPU deltas between
 * samples. Both use the shared status helper, which maps failures to null.
 */
package com.jetbrains.app.daemon.client.fus

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.endpoints.system.client.daemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import oshi.SystemInfo

internal fun CoroutineScope.launchDaemonConnectionStateReporter(
    daemonClient: DaemonClient,
    daemonStateReporter: DaemonStateReporter,
    startedAt: TimeSource.Monotonic.ValueTimeMark
) = launch {
    // Seeded with the start mark so the first connection reports time since launch.
    var disconnectedAt: TimeSource.Monotonic.ValueTimeMark = startedAt
    var connectedAt: TimeSource.Monotonic.ValueTimeMark? = null
    // Reset on every Disconnected, so it counts Connected events seen since the last disconnect.
    var consecutiveConnectEvents: Int = 0
    var version: String? = null

    // collectLatest cancels an unfinished branch when a newer state arrives, so a slow status call
    // can drop that started report.
    daemonClient.connectionState.collectLatest { state ->
        when (state) {
            is DaemonConnectionState.Connected -> {
                consecutiveConnectEvents += 1
                val currentConnectedAt = TimeSource.Monotonic.markNow()
                connectedAt = currentConnectedAt
                // E.g. started at 0 s and connected at 3 s gives 3 s; disconnected at 10 s and
                // reconnected at 12 s gives 2 s.
                val timeToConnect = currentConnectedAt.minus(disconnectedAt)

                val status = daemonClient.getStatusOrNull()
                // Kept across events so the matching stop report carries the same version; null
                // when the status call fails.
                version = status?.version

                daemonStateReporter.reportDaemonStarted(
                    version = version,
                    connectionTime = timeToConnect,
                    consecutiveConnectEvents = consecutiveConnectEvents
                )
            }

            is DaemonConnectionState.Disconnected -> {
                consecutiveConnectEvents = 0
                // A disconnect before any connection reports nothing and leaves disconnectedAt at
                // the start mark.
                val lastConnectedAt = connectedAt ?: return@collectLatest
                disconnectedAt = TimeSource.Monotonic.markNow()

                // connectedAt is never cleared, so repeated Disconnected events each measure from
                // the same last connect.
                val uptime = disconnectedAt.minus(lastConnectedAt)
                daemonStateReporter.reportDaemonStopped(
                    version = version,
                    uptime = uptime,
                )
            }
        }
    }

}

internal fun CoroutineScope.launchDaemonHeartbeatReporter(
    daemonClient: DaemonClient,
    daemonHeartbeatReporter: DaemonHeartbeatReporter,
    onHeartbeatMetricCollectionException: (Exception) -> Unit,
    getRequestTimeout: suspend () -> Duration,
    getHeartbeatInterval: suspend () -> Duration
) = launch(Dispatchers.IO) {
    // Created once and reused for every sample in this loop.
    val systemInfo = SystemInfo()

    var lastConnectedPid: Int? = null
    // CPU time spent by the process in user and kernel mode since the process start, i.e. the sum of user and kernel time
    var lastCpuTime: Long? = null
    var lastMeasuredAt: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()
    while (true) {
        val connectionState = daemonClient.connectionState.value

        // While disconnected, only the connection state is reported and no status request is made.
        if (connectionState is DaemonConnectionState.Disconnected) {
            reportHeartbeat(
                daemonClient = daemonClient,
                daemonHeartbeatReporter = daemonHeartbeatReporter
            )
            delay(getHeartbeatInterval())
            continue
        }

        // Both a timeout and a failed request yield null here.
        val status = withTimeoutOrNull(getRequestTimeout()) {
            daemonClient.getStatusOrNull()
        }

        if (status == null) {
            reportHeartbeat(
                daemonClient = daemonClient,
                daemonHeartbeatReporter = daemonHeartbeatReporter
            )
            delay(getHeartbeatInterval())
            continue
        }

        var memoryUsage: Long? = null
        var cpuTimeDiff: Long? = null
        var timeSinceLastMeasurement: Duration? = null

        try {
            val currentPid = status.pid.toInt()
            // If OSHI finds no such process, memory and CPU stay null for this heartbeat.
            val process = systemInfo.operatingSystem.getProcess(currentPid)

            memoryUsage = process?.residentSetSize

            process?.let {
                val currentCpuTime = process.kernelTime + process.userTime
                // The first sample, or the first after the pid changes, only sets a baseline, so a
                // CPU delta appears from the second sample of the same process onward.
                when {
                    // First collection measurement
                    lastConnectedPid == null -> {
                        lastConnectedPid = currentPid
                        lastCpuTime = currentCpuTime
                        lastMeasuredAt = TimeSource.Monotonic.markNow()
                    }
                    // Daemon restarted after the first measurement
                    lastConnectedPid != currentPid -> {
                        lastConnectedPid = currentPid
                        lastCpuTime = currentCpuTime
                        lastMeasuredAt = TimeSource.Monotonic.markNow()
                    }
                    else -> {
                        val prevCpuTime = lastCpuTime
                        val cpuTime = currentCpuTime

                        lastCpuTime = cpuTime

                        if (prevCpuTime != null) {
                            // E.g. 1200 ms before and 1500 ms now gives 300; negative differences
                            // are clamped to 0.
                            cpuTimeDiff = (cpuTime - prevCpuTime).coerceAtLeast(0)
                            val currentMeasuredAt = TimeSource.Monotonic.markNow()
                            timeSinceLastMeasurement = currentMeasuredAt.minus(lastMeasuredAt)
                            lastMeasuredAt = currentMeasuredAt

                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // The heartbeat below is still sent with whatever values were gathered before the
            // exception.
            onHeartbeatMetricCollectionException(ex)
        }

        reportHeartbeat(
            daemonClient = daemonClient,
            daemonHeartbeatReporter = daemonHeartbeatReporter,
            version = status.version,
            processMemory = memoryUsage,
            cpuTimeDiff = cpuTimeDiff,
            timeSinceLastMeasurement = timeSinceLastMeasurement
        )

        delay(getHeartbeatInterval())
    }
}

/**
 * Reads the connection state at call time rather than taking it from the caller.
 */
private fun reportHeartbeat(
    daemonClient: DaemonClient,
    daemonHeartbeatReporter: DaemonHeartbeatReporter,
    version: String? = null,
    processMemory: Long? = null,
    cpuTimeDiff: Long? = null,
    timeSinceLastMeasurement: Duration? = null
) = daemonHeartbeatReporter.reportHeartbeat(
    connectionState = daemonClient.connectionState.value,
    version = version,
    // The value from the OS is measured in bytes but reported in megabytes
    processMemory = processMemory?.let { it / 1024 / 1024 },
    processCpuTime = cpuTimeDiff?.milliseconds,
    timeSinceLastMeasurement = timeSinceLastMeasurement
)

/**
 * Catches every Throwable, including CancellationException, so ensureActive rethrows when this
 * coroutine is cancelled instead of returning null.
 */
private suspend fun DaemonClient.getStatusOrNull(): StatusResponse? = try {
    daemonSystemApi().status()
} catch (e: Throwable) {
    currentCoroutineContext().ensureActive()
    null
}
