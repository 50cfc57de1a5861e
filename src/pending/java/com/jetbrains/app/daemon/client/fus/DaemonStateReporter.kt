package com.jetbrains.app.daemon.client.fus

import kotlin.time.Duration

interface DaemonStateReporter {

  /**
   * Here pid is Int, unlike the Long taken by heartbeat reports.
   */
  fun reportDaemonStarted(
    version: String?,
    startTime: Duration,
    pid: Int
  )

  fun reportDaemonStopped(
    version: String?,
    stopTime: Duration
  )

}
