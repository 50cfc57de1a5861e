/*
 * Declares the contract for reconfiguring one kind of tool under enterprise options. An
 * implementation reports through isToolSupported whether it handles a given app type and build,
 * can build a ToolReconfigurator for the first configuration, and must implement reconfigure.
 * preconfigure and reconfigureIfNeeded do nothing unless overridden.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator

import okio.Path

interface SingleToolReconfigurator {
  /**
   * This is true unless an implementation overrides it.
   */
  val isLaunchProhibited: Boolean get() = true
  fun isToolSupported(appTypeAndBuild: AppTypeAndBuild, toolInstance: ToolInstance): Boolean

  /**
   * The result may be null instead of a configurator.
   */
  suspend fun createFirstTimeConfigurator(
    toolInstance: ToolInstance,
    options: ToolV2,
    configPath: Path
  ): ToolReconfigurator?

  // No-op by default
  suspend fun preconfigure(
    toolInstance: ToolInstance,
    channel: ChannelId,
    options: ToolV2,
    toolManager: ToolManager
  ) {
  }

  // No-op by default
  suspend fun reconfigureIfNeeded(
    toolInstance: ToolInstance,
    channel: ChannelId,
    options: ToolV2,
    configPath: Path,
    toolManager: ToolManager
  ) {
  }

  suspend fun reconfigure(
    toolInstance: ToolInstance,
    channel: ChannelId,
    options: ToolV2,
    configPath: Path,
    toolManager: ToolManager
  )

}
