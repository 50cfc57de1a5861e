/*
 * Starts one coroutine that watches for DaemonClientHolder entities. For each holder, it launches
 * a connection-state reporter and a heartbeat reporter, both bound to that holder's daemon client.
 */
package com.jetbrains.app.daemon.client.fus.impl

import com.jetbrains.app.daemon.client.fus.DaemonHeartbeatReporter
import com.jetbrains.app.daemon.client.fus.DaemonStateReporter
import com.jetbrains.app.daemon.client.fus.launchDaemonConnectionStateReporter
import com.jetbrains.app.daemon.client.fus.launchDaemonHeartbeatReporter
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * These fixed durations reach the heartbeat reporter only through the provider lambdas passed in
 * below.
 */
private val REQUEST_TIMEOUT: Duration = 5.seconds
private val HEARTBEAT_INTERVAL: Duration = 60.seconds

fun CoroutineScope.reportDaemonStateToFus(
  daemonStateReporter: DaemonStateReporter,
  daemonHeartbeatReporter: DaemonHeartbeatReporter,
) =	launch {
	// Start the reporters for every daemon client holder that appears
	each(DaemonClientHolder).launchOnEach {
		// The holder's startedAt time is passed along with its client to the connection-state
		// reporter.
		launchDaemonConnectionStateReporter(it.daemonClient, daemonStateReporter, it.startedAt)
		// Heartbeat collection failures go to the error handler, which only logs them. The timeout
		// and interval providers always return the constants above.
		launchDaemonHeartbeatReporter(it.daemonClient, daemonHeartbeatReporter, { e: Exception -> Logger.error("Failed to collect daemon heartbeat metrics", e) }, { REQUEST_TIMEOUT }, { HEARTBEAT_INTERVAL })
	}
}
