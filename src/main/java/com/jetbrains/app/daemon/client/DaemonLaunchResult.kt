package com.jetbrains.app.daemon.client

/** The exit code of a daemon process that stopped during its launch. */
@JvmInline
value class ExitCode(val value: Int)

/** How one attempt to launch the daemon ended. */
sealed interface DaemonLaunchResult {
    data object Success : DaemonLaunchResult

    data class Failure(val exitCode: ExitCode) : DaemonLaunchResult

    data class Exception(val throwable: Throwable) : DaemonLaunchResult
}
