/*
 * Builds flows of status per channel, status per project and remote-dev statuses from the tracked
 * processes. Each flow combines the processes' state flows, so the result is rebuilt whenever any
 * one process changes state. An empty process set is answered with a single empty map instead of a
 * combine.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.manager.tool.ToolStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * A channel with several processes shows the most telling of their statuses: running over error
 * over unknown over stopped.
 */
internal fun getStatusPerChannelForProcesses(processes: Set<ToolProcess>): Flow<Map<ChannelId, ToolStatus>> =
  if (processes.isEmpty()) flowOf(emptyMap())
  else combine(processes.map { it.state }) { states ->
    states.mapNotNull { state -> state.channelIdOrNull?.let { it to state.toolStatus() } }
      .groupBy({ it.first }, { it.second })
      .mapValues { (_, statuses) -> statuses.minBy { statusPriority.indexOf(it) } }
  }

/**
 * A lower index wins. For example, a channel with one STOPPED and one RUNNING process shows
 * RUNNING, because index 0 beats index 3.
 */
private val statusPriority = listOf(ToolStatus.RUNNING, ToolStatus.ERROR, ToolStatus.UNKNOWN, ToolStatus.STOPPED)

/**
 * Terminated and NoProcess both read as stopped; every state not named here maps to UNKNOWN.
 */
private fun ToolProcessState.toolStatus(): ToolStatus = when (this) {
  is ToolProcessState.ToolError -> ToolStatus.ERROR
  is ToolProcessState.RunningProcess -> ToolStatus.RUNNING
  is ToolProcessState.Terminated, ToolProcessState.NoProcess -> ToolStatus.STOPPED
  else -> ToolStatus.UNKNOWN
}

/**
 * The projects that running tools have open: ready in a working tool, in error in a failing one.
 */
internal fun getStatusPerProjectForProcesses(processes: Set<ToolProcess>): Flow<Map<ProjectId, ProjectStatus>> =
  if (processes.isEmpty()) flowOf(emptyMap())
  else combine(processes.map { it.state }) { states ->
    states.flatMap { state ->
      when (state) {
        is ToolProcessState.ToolActive -> state.projects.map { it to ProjectStatus.READY }
        is ToolProcessState.ToolError -> state.projects.map { it to ProjectStatus.ERROR }
        else -> emptyList()
      }
    }.toMap()
  }

/**
 * Takes the array directly and has no empty-set case. A state that is not MaybeHasRemoteDevStatus,
 * or whose status is null, is left out, so the list can be shorter than the array.
 */
internal fun combineMonitorStates(states: Array<StateFlow<ToolProcessState>>): Flow<List<ToolRemoteDevStatus>> =
  combine(*states) { values ->
    values.mapNotNull { (it as? ToolProcessState.MaybeHasRemoteDevStatus)?.remoteDevStatus }
  }
