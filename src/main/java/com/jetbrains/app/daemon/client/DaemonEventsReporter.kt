package com.jetbrains.app.daemon.client

import kotlin.time.Duration

/** Receives the daemon client's launch events (statistics, update checks). */
interface DaemonEventsReporter {
    /** Where the launched daemon executable came from. */
    enum class LaunchSource { CURRENT_INSTALLED, BUNDLED }

    fun onDaemonClientStarted(requiredVersion: String)

    fun reportLaunchAttempt(
        source: LaunchSource,
        launchResult: DaemonLaunchResult,
        totalAttempts: Int,
        consecutiveAttempt: Int,
        duration: Duration,
    )

    fun reportDaemonUnresponsiveAfterLaunch(
        source: LaunchSource,
        totalAttempts: Int,
        consecutiveAttempt: Int,
    )
}
