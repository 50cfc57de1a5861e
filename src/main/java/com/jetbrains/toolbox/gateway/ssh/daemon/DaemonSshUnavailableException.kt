package com.jetbrains.toolbox.gateway.ssh.daemon

/**
 * Thrown when daemon-backed SSH is unavailable.
 */
class DaemonSshUnavailableException(
  phase: DaemonSshFailurePhase,
  errorCategory: String?,
  cause: Throwable? = null,
) : Exception(
  "Daemon-backed SSH unavailable: $phase (${errorCategory ?: "n/a"})",
  cause,
)
