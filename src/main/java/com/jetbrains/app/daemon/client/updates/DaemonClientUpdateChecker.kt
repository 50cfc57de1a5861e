/*
 * Turns failed daemon launches into update checks. DaemonClientUpdateCheckerImpl receives launch
 * reports: each failed attempt raises a counter that a success resets to zero. Unless the
 * application is a snapshot, it then starts a check in the given scope, passing the counter and,
 * when the process exited, its exit code.
 */
package com.jetbrains.app.daemon.client.updates

import com.jetbrains.app.daemon.client.DaemonEventsReporter
import com.jetbrains.app.daemon.client.DaemonLaunchResult
import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** Asks the update server for a newer daemon. */
interface DaemonClientUpdateChecker {
    fun isApplicationSnapshot(): Boolean

    suspend fun checkForUpdates(reason: String, triggerCount: Int, exitCode: Int?): UpdateCheckResponse
}

class UpdateCheckHttpException(message: String?, cause: Throwable?) : Exception(message, cause)

/**
 * Checks for a newer daemon when a launch fails, counting the failures since the last successful launch.
 * Snapshot builds run their own daemon and check nothing.
 */
class DaemonClientUpdateCheckerImpl(
    private val scope: CoroutineScope,
    private val checker: DaemonClientUpdateChecker,
) : DaemonEventsReporter {
    /**
     * Failures since the last success; two failed attempts in a row give trigger counts 1 and 2.
     */
    private var failedLaunches = 0

    override fun onDaemonClientStarted(requiredVersion: String) {}

    override fun reportLaunchAttempt(
        source: DaemonEventsReporter.LaunchSource,
        launchResult: DaemonLaunchResult,
        totalAttempts: Int,
        consecutiveAttempt: Int,
        duration: Duration,
    ) {
        if (launchResult is DaemonLaunchResult.Success) {
            failedLaunches = 0
            return
        }
        // Counted before the snapshot test, so snapshot builds keep the count as well.
        val triggerCount = ++failedLaunches
        if (checker.isApplicationSnapshot()) return
        // Null when the launch threw instead of exiting, since that has no exit code.
        val exitCode = (launchResult as? DaemonLaunchResult.Failure)?.exitCode?.value
        scope.launch {
            try {
                val response = checker.checkForUpdates("launch_failed", triggerCount, exitCode)
                Logger.info { "Daemon update check after a failed launch: $response" }
            } catch (e: UpdateCheckHttpException) {
                Logger.warn { "Daemon update check failed: ${e.message}" }
            }
        }
    }

    override fun reportDaemonUnresponsiveAfterLaunch(
        source: DaemonEventsReporter.LaunchSource,
        totalAttempts: Int,
        consecutiveAttempt: Int,
    ) {}
}
