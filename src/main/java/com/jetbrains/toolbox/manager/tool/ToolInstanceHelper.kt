package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Turns tools found on disk into installed tools and channels, with what the feed knows of them.
 */
interface ToolInstanceHelper {
  /**
   * Null when the feed knows no tool that matches.
   */
  suspend fun createToolInstanceFromDetected(detectedToolInstance: DetectedToolInstance): ToolInstance?

  suspend fun createInstalledTool(
    detectedToolInstance: DetectedToolInstance,
    availableTool: AvailableTool,
    version: AvailableVersion?,
    build: AvailableBuild?,
  ): InstalledTool

  suspend fun updateToolFromToolBuildAndDetected(tool: InstalledTool, toolBuild: ToolBuild, detectedToolInstance: DetectedToolInstance?): InstalledTool

  suspend fun updateToolInstanceFromDetectedAndAvailable(toolInstance: ToolInstance, detectedToolInstance: DetectedToolInstance?): ToolInstance
}
