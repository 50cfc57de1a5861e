/*
 * Builds the plain-text diagnostics report for a daemon-backed SSH failure, with one labelled line
 * per field, "n/a" or "unknown" for null values, and the build and OS details.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build

internal fun buildDaemonSshDiagnostics(
  phase: DaemonSshFailurePhase,
  errorCategory: String?,
  flagEnabled: Boolean,
  daemonVersion: String?,
): String = buildString {
  appendLine("Daemon-backed SSH is unavailable.")
  appendLine("Failure phase: $phase")
  appendLine("Error category: ${errorCategory ?: "n/a"}")
  appendLine("useDaemonSshClient flag: $flagEnabled")
  appendLine("Daemon version: ${daemonVersion ?: "unknown"}")
  appendLine("Toolbox version: ${Build.buildNumber.value}")
  // Uses append rather than appendLine, so the text ends without a trailing newline.
  append("OS: ${Os.currentNameAndVersion}, ${CpuArch.current.archName}")
}
