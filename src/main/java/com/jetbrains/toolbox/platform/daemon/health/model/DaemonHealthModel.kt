package com.jetbrains.toolbox.platform.daemon.health.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One daemon client session's state and events over one reporting window, as uploaded. */
@Serializable
data class DaemonHealthReport(
    val machineId: String,
    val sessionId: String,
    val windowEndedAtMs: Long,
    val requiredDaemonVersion: String,
    val connected: Boolean,
    val currentDaemonVersion: String?,
    val events: List<DaemonHealthEvent>,
)

/** Something that happened to the daemon, at [atMs] milliseconds since the epoch. */
@Serializable
sealed interface DaemonHealthEvent {
    val atMs: Long

    @Serializable
    @SerialName("launch_attempt")
    data class LaunchAttempt(
        override val atMs: Long,
        val source: String,
        val result: String,
        val exitCode: Int?,
        val exceptionType: String?,
        val totalAttempts: Int,
        val consecutiveAttempt: Int,
        val durationMs: Long,
    ) : DaemonHealthEvent

    @Serializable
    @SerialName("unresponsive")
    data class Unresponsive(
        override val atMs: Long,
        val source: String,
        val totalAttempts: Int,
        val consecutiveAttempt: Int,
    ) : DaemonHealthEvent
}
