/*
 * Stages at which daemon-backed SSH can fail, recorded in diagnostics.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

enum class DaemonSshFailurePhase {
  DAEMON_START_FAILED,
  DAEMON_UNAVAILABLE_DURING_CONNECT,
  AUTH_CHANNEL_BROKEN,
}
