/*
 * Suspending post-install step returning an updated InstalledTool; priority defaults to DEFAULT.
 */
package com.jetbrains.toolbox.tools.model

interface ToolPostInstaller {

  val priority: Priority get() = Priority.DEFAULT

  enum class Priority { HIGH, DEFAULT, LOW }

  suspend fun execute(tool: InstalledTool, target: ChannelState.HasTargetBuild): InstalledTool
}
