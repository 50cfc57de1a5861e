package com.jetbrains.app.daemon.client

/** Whether the daemon client currently has a running daemon to talk to. */
sealed interface DaemonConnectionState {
    /** [version] is the daemon's own version, when it is known. */
    data class Connected(val version: String?) : DaemonConnectionState

    data object Disconnected : DaemonConnectionState
}
