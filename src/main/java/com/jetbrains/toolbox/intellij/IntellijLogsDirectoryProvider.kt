/*
 * Supplies the logs directory for a tool instance by delegating to the injected path resolver, but
 * only for tools tagged IntelliJBasedOrJBProduct that are not WellKnownApplications.air; every
 * other tool gets null.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.IntelliJBasedOrJBProduct
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

class IntellijLogsDirectoryProvider(
  private val applicationInfoService: ApplicationInfoService,
  private val pathResolver: IntellijDirectoriesPathResolver
) : ToolLogsDirectoryProvider {

  override suspend fun provideLogsDirectoryFor(tool: ToolInstance): Path? {
    // Both checks must pass, so a tool that carries the tag but has the air id still falls through
    // to null.
    if (applicationInfoService.hasTag(tool.tool.toolId, IntelliJBasedOrJBProduct) && tool.tool.toolId != WellKnownApplications.air) {
      return pathResolver.resolveLogsDirectoryPath(tool)
    }

    return null
  }
}
