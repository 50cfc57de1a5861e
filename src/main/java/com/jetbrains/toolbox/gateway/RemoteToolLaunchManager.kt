package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.MutableStateFlow

/** Opens tools on one environment; [currentlyOpening] holds the channels being started. */
interface RemoteToolLaunchManager {
  val currentlyOpening: MutableStateFlow<Set<ChannelId>>

  /** Connects, resolves the tool to open from the environment's raw interfaces, then launches it. */
  suspend fun launchTool(
    projectPath: String?,
    launchArguments: List<String>? = null,
    resolveTarget: suspend (rawInterfaces: RawInterfaces) -> ToolLaunchTarget,
  )
}
