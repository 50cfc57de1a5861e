/*
 * Holds one session's identifier, client state and health events together in a single value.
 */
package com.jetbrains.toolbox.platform.daemon.health

import com.jetbrains.toolbox.platform.daemon.health.model.DaemonHealthEvent
import kotlin.uuid.Uuid

internal data class DaemonHealthSessionSnapshot(
  val sessionId: Uuid,
  val state: DaemonHealthClientState,
  val events: List<DaemonHealthEvent>,
)
