/*
 * Turns daemon client lifecycle events (launch attempts, unresponsiveness after launch, start,
 * not-connected milestones, stop and periodic heartbeats) into feature-usage counter events sent
 * through one FeatureUsageLogger. Each report method fills the fields of one counter inside a
 * logVararg builder block. Every event also carries the current CPU architecture, OS flavor and OS
 * version, and the stored client version. That client version is shared mutable state that reads
 * "unknown" until onDaemonClientStarted sets it, so that call should come first for events to
 * carry a real value.
 */
package com.jetbrains.toolbox.platform.daemon.fus

import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.client.DaemonEventsReporter
import com.jetbrains.app.daemon.client.DaemonLaunchResult
import com.jetbrains.app.daemon.client.fus.DaemonHeartbeatReporter
import com.jetbrains.app.daemon.client.fus.DaemonStateReporter
import com.jetbrains.app.os.CpuArch
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.fus.getOSFlavorForStatistics
import com.jetbrains.toolbox.fus.getOSVersionForStatistics
import kotlin.time.Duration

/**
 * Implements all three reporter interfaces, so a single instance can be given to every daemon
 * component that reports events.
 */
internal class ToolboxDaemonEventsReporter(
    private val logger: FeatureUsageLogger
) : DaemonEventsReporter, DaemonHeartbeatReporter, DaemonStateReporter {

    /**
     * Read at the moment each event is logged, not captured at construction, so only events logged
     * after onDaemonClientStarted carry the real version.
     */
    private var requiredVersion: String = "unknown"

    /**
     * A later call overwrites the stored value and affects only events logged after it.
     */
    fun onDaemonClientStarted(requiredVersion: String) {
        this.requiredVersion = requiredVersion
    }

    override fun reportLaunchAttempt(
        source: DaemonEventsReporter.LaunchSource,
        launchResult: DaemonLaunchResult<*>,
        totalAttempts: Int,
        consecutiveAttempt: Int,
        duration: Duration,
        bestEffortDaemonVersion: String?,
    ) {
        // Each branch logs the same launchAttempt counter with the shared fields. The branches
        // differ only in the result enum and one extra field: the exit code for Failure, or the
        // sanitized exception class name for Exception.
        when (launchResult) {
            is DaemonLaunchResult.Success -> {
                logger.logVararg(Fus.Counters.Daemon.launchAttempt) {
                    withLaunchAttemptData(
                        source = source,
                        totalAttempts = totalAttempts,
                        consecutiveAttempt = consecutiveAttempt,
                        duration = duration,
                        bestEffortDaemonVersion = bestEffortDaemonVersion,
                    )
                    this.launchResult = FusEnums.DaemonLaunchResult.SUCCESS
                }
            }

            is DaemonLaunchResult.Failure -> {
                logger.logVararg(Fus.Counters.Daemon.launchAttempt) {
                    withLaunchAttemptData(
                        source = source,
                        totalAttempts = totalAttempts,
                        consecutiveAttempt = consecutiveAttempt,
                        duration = duration,
                        bestEffortDaemonVersion = bestEffortDaemonVersion,
                    )
                    this.launchResult = FusEnums.DaemonLaunchResult.FAILURE
                    exitCode = launchResult.exitCode.value
                }
            }

            is DaemonLaunchResult.Exception -> {
                // The first attempt with the currently installed daemon is not reported.
                if (source == DaemonEventsReporter.LaunchSource.CURRENT_INSTALLED && consecutiveAttempt == 1) {
                    // Returning here logs nothing for this attempt. For example, a
                    // CURRENT_INSTALLED exception on consecutive attempt 2 is still logged, and so
                    // is a BUNDLED exception on attempt 1.
                    return
                }

                logger.logVararg(Fus.Counters.Daemon.launchAttempt) {
                    withLaunchAttemptData(
                        source = source,
                        totalAttempts = totalAttempts,
                        consecutiveAttempt = consecutiveAttempt,
                        duration = duration,
                        bestEffortDaemonVersion = bestEffortDaemonVersion,
                    )
                    this.launchResult = FusEnums.DaemonLaunchResult.EXCEPTION
                    // Sends the class name through an allowlist rather than sending free text, so
                    // unrecognised classes are reported only as UNKNOWN.
                    exceptionType = launchResult.throwable.getSanitizedName()
                }
            }
        }
    }

    /**
     * The pattern must match the whole name: one of the listed package prefixes, or UNKNOWN,
     * followed by word characters and dots. For example, "java.io.IOException" matches, while
     * "my.app.SomeError" does not. A nested class name such as "java.util.Foo$Bar" also fails,
     * because \w excludes '$'.
     */
    private val allowedPattern = Regex("((com\\.intellij\\.|com\\.jetbrains\\.|com\\.sun\\.|io\\.ktor\\.|io\\.netty\\.|java\\.|javax\\.|kotlin\\.|kotlinx\\.|org\\.intellij\\.|org\\.jetbrains\\.|sun\\.)|UNKNOWN)[\\w.]+")

    /**
     * Uses the runtime class name, not the message, and falls back to "UNKNOWN" whenever the full
     * name does not match.
     */
    private fun Throwable.getSanitizedName(): String =
        javaClass.name.takeIf(allowedPattern::matches)
            ?: "UNKNOWN"

    /**
     * Written as an extension on the launch-attempt field description so it can run inside the
     * logVararg block with that builder as its receiver. It sets the fields that all three launch
     * outcomes share.
     */
    private fun FusFieldDescriptions.DaemonLaunchAttempt.withLaunchAttemptData(
        source: DaemonEventsReporter.LaunchSource,
        totalAttempts: Int,
        consecutiveAttempt: Int,
        duration: Duration,
        bestEffortDaemonVersion: String?,
    ) {
        this.source = source.toFus()
        this.totalAttempts = totalAttempts
        this.consecutiveAttempt = consecutiveAttempt
        // Whole milliseconds truncate toward zero, so 1.9 ms is stored as 1.
        durationMs = duration.inWholeMilliseconds
        // Architecture and OS details are looked up again for every event rather than cached in
        // this class.
        cpuArch = FusEnums.CpuArchitectureType.of(CpuArch.current)
        clientVersion = requiredVersion
        this.bestEffortDaemonVersion = bestEffortDaemonVersion
        os = getOSFlavorForStatistics()
        osVersion = getOSVersionForStatistics()
    }

    override fun reportDaemonUnresponsiveAfterLaunch(
        source: DaemonEventsReporter.LaunchSource,
        totalAttempts: Int,
        consecutiveAttempt: Int,
        bestEffortDaemonVersion: String?,
    ) {
        // Carries the same context as a launch attempt but has no duration or result fields.
        logger.logVararg(Fus.Counters.Daemon.unresponsive) {
            this.source = source.toFus()
            this.totalAttempts = totalAttempts
            this.consecutiveAttempt = consecutiveAttempt
            cpuArch = FusEnums.CpuArchitectureType.of(CpuArch.current)
            clientVersion = requiredVersion
            this.bestEffortDaemonVersion = bestEffortDaemonVersion
            os = getOSFlavorForStatistics()
            osVersion = getOSVersionForStatistics()
        }
    }

    override fun reportDaemonStarted(
        version: String?,
        timeToReady: Duration,
        consecutiveConnectEvents: Int,
    ) {
        logger.logVararg(Fus.Counters.Daemon.started) {
            timeToReadyMs = timeToReady.inWholeMilliseconds
            consecutiveConnectEventsAmount = consecutiveConnectEvents
            cpuArch = FusEnums.CpuArchitectureType.of(CpuArch.current)
            clientVersion = requiredVersion
            daemonVersion = version
            os = getOSFlavorForStatistics()
            osVersion = getOSVersionForStatistics()
        }
    }

    override fun reportNotConnected(
        connectCycleId: String,
        milestone: Duration,
        previousDaemonVersion: String?,
        bestEffortDaemonVersion: String?,
    ) {
        logger.logVararg(Fus.Counters.Daemon.notConnected) {
            this.connectCycleId = connectCycleId
            // Truncated to whole seconds, so a 90.7 s milestone is logged as 90.
            val milestoneSeconds = milestone.inWholeSeconds
            this.milestoneSeconds = milestoneSeconds
            cpuArch = FusEnums.CpuArchitectureType.of(CpuArch.current)
            clientVersion = requiredVersion
            this.previousDaemonVersion = previousDaemonVersion
            this.bestEffortDaemonVersion = bestEffortDaemonVersion
            os = getOSFlavorForStatistics()
            osVersion = getOSVersionForStatistics()
        }
    }

    override fun reportDaemonStopped(version: String?, uptime: Duration) {
        logger.logVararg(Fus.Counters.Daemon.stopped) {
            // Uptime is truncated to whole seconds, so 59.9 s is logged as 59.
            uptimeSeconds = uptime.inWholeSeconds
            cpuArch = FusEnums.CpuArchitectureType.of(CpuArch.current)
            clientVersion = requiredVersion
            daemonVersion = version
            os = getOSFlavorForStatistics()
            osVersion = getOSVersionForStatistics()
        }
    }

    override fun reportHeartbeat(
        connectionState: DaemonConnectionState,
        version: String?,
        rssMb: Long?,
        cpuTime: Duration?,
        timeSinceLastMeasurement: Duration?,
    ) {
        logger.logVararg(Fus.Counters.Daemon.heartbeat) {
            this.connectionState = connectionState.toFus()
            // The measurements are nullable. A missing RSS, CPU time or interval is logged as null
            // rather than zero, because of the safe calls on the durations.
            this.rssMb = rssMb
            cpuTimeMs = cpuTime?.inWholeMilliseconds
            timeSinceLastMeasurementMs = timeSinceLastMeasurement?.inWholeMilliseconds
            cpuArch = FusEnums.CpuArchitectureType.of(CpuArch.current)
            clientVersion = requiredVersion
            daemonVersion = version
            os = getOSFlavorForStatistics()
            osVersion = getOSVersionForStatistics()
        }
    }

    /**
     * The when expression has no else branch, so any new launch source value must get a mapping
     * here before the code compiles.
     */
    private fun DaemonEventsReporter.LaunchSource.toFus(): FusEnums.DaemonLaunchSource {
        return when (this) {
            DaemonEventsReporter.LaunchSource.CURRENT_INSTALLED -> FusEnums.DaemonLaunchSource.CURRENT_INSTALLED
            DaemonEventsReporter.LaunchSource.BUNDLED -> FusEnums.DaemonLaunchSource.BUNDLED
        }
    }

    /**
     * Any Connected state matches by type, so whatever details it holds are dropped and only the
     * CONNECTED enum is logged. Disconnected is matched as a single value.
     */
    private fun DaemonConnectionState.toFus(): FusEnums.DaemonConnectionState {
        return when (this) {
            is DaemonConnectionState.Connected -> FusEnums.DaemonConnectionState.CONNECTED
            DaemonConnectionState.Disconnected -> FusEnums.DaemonConnectionState.DISCONNECTED
        }
    }
}
