package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Removes an installed tool the way its system wants it; [backupTo] keeps a copy for a roll back.
 */
interface ToolUninstaller {
  suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult

  suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult
}
