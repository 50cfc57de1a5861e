/*
 * Turns daemon client lifecycle callbacks (launch attempts, unresponsiveness after launch, start,
 * stop and periodic heartbeats) into feature-usage counter events sent through a
 * FeatureUsageLogger. Each report method opens a logVararg builder for one Daemon counter and
 * fills its fields, and every event carries the current CPU architecture and the client version.
 * That version is state shared across calls: it holds "unknown" until onDaemonClientStarted stores
 * a value, so events logged before that call carry "unknown". Private toFus helpers map launch
 * sources and connection states to their FUS enum values, and exception class names are filtered
 * before they are logged.
 */
package com.jetbrains.app.daemon.client.fus.impl

import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.client.DaemonEventsReporter
import com.jetbrains.app.daemon.client.DaemonLaunchResult
import com.jetbrains.app.daemon.client.fus.DaemonHeartbeatReporter
import com.jetbrains.app.daemon.client.fus.DaemonStateReporter
import com.jetbrains.app.os.CpuArch
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.fus.Fus.Counters.Daemon
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import kotlin.time.Duration

class ToolboxDaemonEventsReporter(
    private val logger: FeatureUsageLogger,
): DaemonEventsReporter, DaemonHeartbeatReporter, DaemonStateReporter {
    /**
     * Written only by onDaemonClientStarted and read by every event builder as clientVersion.
     */
    private var requiredVersion: String = "unknown"

    // Only exception class names from these well-known packages are reported; anything else becomes "UNKNOWN"
    private val allowedPattern = Regex("((com\\.intellij\\.|com\\.jetbrains\\.|com\\.sun\\.|io\\.ktor\\.|io\\.netty\\.|java\\.|javax\\.|kotlin\\.|kotlinx\\.|org\\.intellij\\.|org\\.jetbrains\\.|sun\\.)|UNKNOWN)[\\w.]+")

    override fun onDaemonClientStarted(requiredVersion: String) {
        this.requiredVersion = requiredVersion
    }

    override fun reportLaunchAttempt(
        source: DaemonEventsReporter.LaunchSource,
        launchResult: DaemonLaunchResult,
        totalAttempts: Int,
        consecutiveAttempt: Int,
        duration: Duration,
    ) {
        // Each of the three result kinds fills the same shared launch fields, then adds its own
        // outcome field.
        when (launchResult) {
            is DaemonLaunchResult.Success -> {
                logger.logVararg(Daemon.launchAttempt) {
                    withLaunchAttemptData(source, totalAttempts, consecutiveAttempt, duration)

                    this.launchResult = FusEnums.DaemonLaunchResult.SUCCESS
                }
            }
            is DaemonLaunchResult.Failure -> {
                logger.logVararg(Daemon.launchAttempt) {
                    withLaunchAttemptData(source, totalAttempts, consecutiveAttempt, duration)

                    this.launchResult = FusEnums.DaemonLaunchResult.FAILURE
                    // Only Failure results carry an exit code, so only this branch logs one, as
                    // the wrapped value.
                    exitCode = launchResult.exitCode.value
                }
            }
            is DaemonLaunchResult.Exception -> {
                // Do not report exception FUS if it's current installed daemon and it has failed on the first attempt
                if (source == DaemonEventsReporter.LaunchSource.CURRENT_INSTALLED && consecutiveAttempt == 1) {
                    return
                }

                // Any other exception is logged: a bundled launch, or a repeat attempt of the
                // installed daemon with consecutiveAttempt of 2 or more.
                logger.logVararg(Daemon.launchAttempt) {
                    withLaunchAttemptData(source, totalAttempts, consecutiveAttempt, duration)

                    this.launchResult = FusEnums.DaemonLaunchResult.EXCEPTION
                    // The name goes through the allow-list, so only names from the listed packages
                    // are logged.
                    exceptionType = launchResult.throwable.sanitizedName
                }
            }
        }
    }

    /**
     * Uses the runtime class's binary name, and the regex must match the whole string. For
     * example, java.io.IOException is kept, while a class under com.example becomes "UNKNOWN". A
     * nested class name holding '$' also becomes "UNKNOWN", because \w does not match '$'.
     */
    private val Throwable.sanitizedName: String
        get() = this::class.java.name.takeIf { allowedPattern.matches(it) } ?: "UNKNOWN"

    /**
     * Needs a DaemonLaunchAttempt receiver, which the three launchAttempt logVararg blocks supply,
     * so it only writes the fields common to all outcomes.
     */
    private fun FusFieldDescriptions.DaemonLaunchAttempt.withLaunchAttemptData(
        source: DaemonEventsReporter.LaunchSource,
        totalAttempts: Int,
        consecutiveAttempt: Int,
        duration: Duration,
    ) {
        this.source = source.toFus()
        this.totalAttempts = totalAttempts
        this.consecutiveAttempt = consecutiveAttempt

        // inWholeMilliseconds truncates, so a 1.9 ms launch logs 1.
        this.durationMs = duration.inWholeMilliseconds

        // The architecture is looked up again for each event rather than cached.
        this.cpuArch = FusEnums.CpuArchitectureType.of(CpuArch.current)
        this.clientVersion = requiredVersion
    }

    /**
     * Logs the source, the attempt counters, the CPU architecture and the client version, but no
     * duration.
     */
    override fun reportDaemonUnresponsiveAfterLaunch(
        source: DaemonEventsReporter.LaunchSource,
        totalAttempts: Int,
        consecutiveAttempt: Int,
    ) {
        logger.logVararg(Daemon.unresponsive) {
            this.source = source.toFus()
            this.totalAttempts = totalAttempts
            this.consecutiveAttempt = consecutiveAttempt

            this.cpuArch = FusEnums.CpuArchitectureType.of(CpuArch.current)
            clientVersion = requiredVersion
        }
    }

    /**
     * version may be null and is passed through unchanged as daemonVersion.
     */
    override fun reportDaemonStarted(version: String?, timeToReady: Duration, consecutiveConnectEvents: Int) {
        logger.logVararg(Daemon.started) {
            this.timeToReadyMs = timeToReady.inWholeMilliseconds
            this.consecutiveConnectEventsAmount = consecutiveConnectEvents
            this.cpuArch = FusEnums.CpuArchitectureType.of(CpuArch.current)
            this.clientVersion = requiredVersion
            this.daemonVersion = version
        }
    }

    override fun reportDaemonStopped(version: String?, uptime: Duration) {
        logger.logVararg(Daemon.stopped) {
            // Uptime is logged in whole seconds, unlike the other durations, which use
            // milliseconds; 90.7 s logs 90.
            this.uptimeSeconds = uptime.inWholeSeconds
            this.cpuArch = FusEnums.CpuArchitectureType.of(CpuArch.current)
            this.clientVersion = requiredVersion
            this.daemonVersion = version
        }
    }

    override fun reportHeartbeat(
        connectionState: DaemonConnectionState,
        version: String?,
        rssMb: Long?,
        cpuTime: Duration?,
        timeSinceLastMeasurement: Duration?,
    ) {
        // Nullable measurements use ?. so that a missing cpuTime or interval logs null instead of
        // throwing.
        logger.logVararg(Daemon.heartbeat) {
            this.connectionState = connectionState.toFus()
            this.rssMb = rssMb
            this.cpuTimeMs = cpuTime?.inWholeMilliseconds
            this.timeSinceLastMeasurementMs = timeSinceLastMeasurement?.inWholeMilliseconds
            this.cpuArch = FusEnums.CpuArchitectureType.of(CpuArch.current)
            this.clientVersion = requiredVersion
            this.daemonVersion = version
        }
    }

    /**
     * The when has no else branch, so adding a LaunchSource constant without a mapping here fails
     * to compile.
     */
    private fun DaemonEventsReporter.LaunchSource.toFus(): FusEnums.DaemonLaunchSource =
        when (this) {
            DaemonEventsReporter.LaunchSource.CURRENT_INSTALLED -> FusEnums.DaemonLaunchSource.CURRENT_INSTALLED
            DaemonEventsReporter.LaunchSource.BUNDLED -> FusEnums.DaemonLaunchSource.BUNDLED
        }

    /**
     * Connected is matched by type, so any data it carries is dropped; Disconnected is matched as
     * a single object.
     */
    private fun DaemonConnectionState.toFus(): FusEnums.DaemonConnectionState =
        when (this) {
            is DaemonConnectionState.Connected -> FusEnums.DaemonConnectionState.CONNECTED
            DaemonConnectionState.Disconnected -> FusEnums.DaemonConnectionState.DISCONNECTED
        }
}
