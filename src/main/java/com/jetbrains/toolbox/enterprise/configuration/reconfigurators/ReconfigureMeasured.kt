package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.fus.measure
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Measures how much time it takes to reconfigure the tool, reported under the tool reconfigurator FUS event.
 */
suspend fun reconfigureMeasured(
  toolInstance: ToolInstance,
  reconfigurator: IntellijLikeReconfigurator,
  options: ToolV2,
  configPath: Path,
  channel: ChannelId,
  toolManager: ToolManager
) {
  // The block is built here, before measure runs, and the duration is reported under the tool
  // reconfigurator counter for this tool instance.
  measure(
    Fus.Counters.Enterprise.toolReconfigurator,
    toolInstance,
    { reconfigurator.reconfigure(toolInstance, options, configPath, channel, toolManager) }
  )
}
