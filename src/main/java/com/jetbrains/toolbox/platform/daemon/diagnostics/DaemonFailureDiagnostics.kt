package com.jetbrains.toolbox.platform.daemon.diagnostics

/** Whether the daemon stayed down ([PERSISTENT]) or failed once and came up on a later attempt ([TEMPORARY]). */
enum class DaemonFailureKind { PERSISTENT, TEMPORARY }

/** What went wrong while the daemon was launched: the kind of failure and one line per failed attempt. */
data class DaemonFailureDiagnostics(
    val kind: DaemonFailureKind,
    val failedAttempts: List<String>,
)

/** A change in the daemon's health, as the failure notifications see it. */
sealed interface DaemonFailureEvent {
    data class Failure(val diagnostics: DaemonFailureDiagnostics) : DaemonFailureEvent

    data object Recovered : DaemonFailureEvent
}
