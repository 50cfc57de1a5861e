/*
 * Declares tool process tracking and a provider that hands out one manager. A launch returns a
 * ToolProcess whose state the caller can watch. The processes can be found again by pid or
 * channel, and are seen in aggregate through the status flows. Legacy statuses and destroy act on
 * processes by pid.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolStatus
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Launches tools and keeps track of their processes and of what they report.
 */
interface ToolProcessManager {
  /**
   * The tracked processes; as a StateFlow, a new reader gets the current set at once.
   */
  val processes: StateFlow<Set<ToolProcess>>

  val statusPerChannel: Flow<Map<ChannelId, ToolStatus>>

  val statusPerProject: Flow<Map<ProjectId, ProjectStatus>>

  /**
   * Returns the ToolProcess for the new launch; the output handlers and the parameter override are
   * optional and default to null.
   */
  suspend fun launchTool(
    channelId: ChannelId,
    toolId: ToolId,
    projectPath: String?,
    launchArguments: List<String>?,
    runAs: RunAsMode?,
    runInSplitMode: Boolean?,
    handleOut: ProcessOutputHandler? = null,
    handleErr: ProcessOutputHandler? = null,
    toolParametersOverride: ToolParameters? = null,
  ): ToolProcess

  /**
   * Null when no tracked process has that pid.
   */
  suspend fun findByPid(pid: Pid): ToolProcess?

  suspend fun findByChannelId(channelId: ChannelId): ToolProcess?

  fun getProcessesForChannel(channelId: ChannelId): Flow<Set<ToolProcess>>

  /**
   * A flow rather than a snapshot, so the answer changes as processes start and end.
   */
  fun getProcessesForPids(pids: Set<Pid>): Flow<Set<ToolProcess>>

  /**
   * A status sent by an IDE that predates the status service.
   */
  fun onLegacyStatus(event: ToolProcessEvent.LegacyStatus)

  /**
   * Ends the processes; false when some could not be ended.
   */
  suspend fun destroy(pids: List<Pid>, forced: Boolean, timeout: Duration = 10.seconds): Boolean
}

/**
 * Lets code receive the provider and read the manager from it, rather than taking the manager
 * itself.
 */
interface ToolProcessManagerProvider {
  val toolProcessManager: ToolProcessManager
}
