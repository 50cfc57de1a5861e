package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * This class resolves IDE directories for an application.
 * The data is received from vmoptions or from defaults.
 */
interface IntellijDirectoriesPathResolver {
  /**
   * Each method returns null when the location cannot be resolved; resolveDirectoryPaths gathers
   * all four directories in one call.
   */
  suspend fun resolveConfigurationDirectoryPath(toolInstance: ToolInstance): Path?
  suspend fun resolveSystemDirectoryPath(toolInstance: ToolInstance): Path?
  suspend fun resolvePluginsDirectoryPath(toolInstance: ToolInstance): Path?
  suspend fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path?
  suspend fun resolveDirectoryPaths(toolInstance: ToolInstance): IDEDirectories?
}
