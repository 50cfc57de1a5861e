package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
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

/**
 * Tells the user why [toolName] could not be removed or replaced.
 */
fun UninstallResult.toLocalizableString(toolName: String): LocalizableString = when (this) {
  UninstallResult.Success -> trl("{{tool}} was removed", "tool" to toolName)
  UninstallResult.NotSupported -> trl("{{tool}} cannot be removed here", "tool" to toolName)
  UninstallResult.DirectoryIsNotWritable -> trl("The directory of {{tool}} is not writable", "tool" to toolName)
  UninstallResult.UninstallerStarted -> trl("The uninstaller of {{tool}} is running", "tool" to toolName)
  UninstallResult.UninstallerUnavailable -> trl("The uninstaller of {{tool}} is not available", "tool" to toolName)
  is UninstallResult.Blocked -> trl("{{tool}} is in use: {{by}}", "tool" to toolName, "by" to by)
  is UninstallResult.Running -> trl("Close {{tool}} and try again", "tool" to toolName)
  is UninstallResult.UninstallerProcessFailure -> trl("The uninstaller of {{tool}} failed: {{reason}}", "tool" to toolName, "reason" to reason)
  is UninstallResult.UnknownFailure -> trl("{{tool}} could not be removed: {{reason}}", "tool" to toolName, "reason" to reason)
}
