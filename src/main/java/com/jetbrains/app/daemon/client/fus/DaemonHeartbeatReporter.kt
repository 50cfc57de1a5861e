package com.jetbrains.app.daemon.client.fus

import com.jetbrains.app.daemon.client.DaemonConnectionState
import kotlin.time.Duration

interface DaemonHeartbeatReporter {
  /**
   * Only state is required; version, memory (in megabytes) and timings may be null.
   */
  fun reportHeartbeat(
    connectionState: DaemonConnectionState,
    version: String?,
    processMemory: Long?,
    processCpuTime: Duration?,
    timeSinceLastMeasurement: Duration?,
  )
}
