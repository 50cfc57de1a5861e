/*
 * Maps a tool instance to the Air log directory, answering only for the Air application and
 * returning null for every other tool.
 */
package com.jetbrains.toolbox.air.core

import com.jetbrains.toolbox.air.AirDirectoriesPathResolver
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

object AirDirectoriesPathResolverImpl : AirDirectoriesPathResolver, ToolLogsDirectoryProvider {
  /**
   * Matches on the tool id, so every Air instance shares one log directory.
   */
  fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path? = if (toolInstance.tool.toolId == WellKnownApplications.air) airLogDir() else null

  override suspend fun provideLogsDirectoryFor(tool: ToolInstance): Path? = resolveLogsDirectoryPath(tool)
}
