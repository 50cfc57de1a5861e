/*
 * Pairs a window end time in milliseconds with its session snapshots.
 */
package com.jetbrains.toolbox.platform.daemon.health

internal data class DaemonHealthWindowCut(
  val endedAtMs: Long,
  val snapshots: List<DaemonHealthSessionSnapshot>,
)
