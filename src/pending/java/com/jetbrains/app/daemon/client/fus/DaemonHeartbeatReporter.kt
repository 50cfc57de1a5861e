package com.jetbrains.app.daemon.client.fus

import com.jetbrains.app.daemon.client.DaemonConnectionState
import kotlin.time.Duration

interface DaemonHeartbeatReporter {
  /**
   * Only state is required; session, pid and timings may be null.
   */
  fun reportHeartbeat(
    state: DaemonConnectionState,
    sessionId: String?,
    pid: Long?,
    elapsed: Duration?,
    interval: Duration?,
  )
}
