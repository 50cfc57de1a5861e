/*
 * Snapshot of the required daemon version, connection state and current version, if known.
 */
package com.jetbrains.toolbox.platform.daemon.health

data class DaemonHealthClientState(
    val requiredDaemonVersion: String,
    val connected: Boolean,
    val currentDaemonVersion: String?,
)
