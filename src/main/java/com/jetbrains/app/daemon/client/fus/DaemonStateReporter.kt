/*
 * Declares callbacks for reporting daemon start and stop; version may be null in both.
 */
package com.jetbrains.app.daemon.client.fus

import kotlin.time.Duration

interface DaemonStateReporter {

  fun reportDaemonStarted(
    version: String?,
    connectionTime: Duration,
    consecutiveConnectEvents: Int
  )

  fun reportDaemonStopped(
    version: String?,
    uptime: Duration
  )

}
