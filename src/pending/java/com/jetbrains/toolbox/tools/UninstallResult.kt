package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.os.process.model.Pid

/**
 * Whether a tool's directory can be (or was) removed, and what stands in the way.
 */
sealed interface UninstallResult {
  data object Success : UninstallResult
  data object NotSupported : UninstallResult
  data object DirectoryIsNotWritable : UninstallResult
  data object UninstallerStarted : UninstallResult
  data object UninstallerUnavailable : UninstallResult

  /**
   * [by] names what holds the directory.
   */
  data class Blocked(val by: String) : UninstallResult

  /**
   * Processes that use the directory; [Process.fromToolDirectory] marks the tool's own.
   */
  data class Running(val processes: List<Process>) : UninstallResult {
    data class Process(val pid: Pid, val name: String, val executablePath: String?, val fromToolDirectory: Boolean)
  }

  data class UninstallerProcessFailure(val reason: String) : UninstallResult
  data class UnknownFailure(val reason: String) : UninstallResult
}
