package com.jetbrains.toolbox.tools.model

/**
 * Changes an installed tool's settings and returns the changed instance.
 */
interface ToolReconfigurator {
  suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance
}
