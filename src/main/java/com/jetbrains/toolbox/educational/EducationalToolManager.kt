/*
 * Finds an installed tool that meets a minimum build, or installs the latest stable build, and
 * reports progress as a flow of states. The public flow waits concurrently on every channel of
 * each compatible tool until it settles. It then checks the results in list order, and the first
 * idle tool at or above the minimum ends the flow. If none qualifies, installAndWait installs a
 * suitable stable build and waits on its channel. Both paths share waitForStableState, which reads
 * the tool manager's per-channel state flows.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

import org.tinylog.kotlin.Logger

class EducationalToolManager(
  private val toolManager: ToolManager,
  private val availableToolsFacade: AvailableToolsFacade,
  private val coroutineScope: CoroutineScope,
) {
  /**
   * Collectors see Started, sometimes Installing, then one TerminalToolInstallationState, unless
   * an exception ends the flow.
   */
  fun findSuitableToolOrInstall(compatibleToolIds: List<ToolId>, minVersion: BuildNumber): Flow<ToolInstallationState> = flow {
    Logger.info("Try looking for already installed tools with at least $minVersion version")

    emit(Started)

    // Every channel of a compatible tool is awaited concurrently until it settles
    val toolStateJobs = compatibleToolIds.flatMap { toolId ->
      toolManager.state.mapNotNull { (channelId, toolStateFlow) ->
        if (toolStateFlow.value.tool.toolId == toolId) coroutineScope.async {
          waitForStableState(channelId)
        } else null
      }
    }

    // The finally block cancels jobs still waiting, whether a match returned early or an await
    // threw; without it they would keep running in coroutineScope after the flow ends.
    try {
    toolStateJobs.forEach { job ->
      val channelState = job.await() ?: return@forEach
      // Terminal channels are skipped because only an Idle state carries a tool whose build can be
      // compared.
      val tool = (channelState.channelState as? ChannelState.Idle)?.tool ?: return@forEach
      val toolWithVer = "${tool.toolId} (${tool.buildNumber})"

      // With a minimum of 2023.2, an installed 2023.1 is skipped, while an installed 2023.2
      // passes.
      if (tool.buildNumber < minVersion) {
        Logger.info("$toolWithVer is already installed but its version less than $minVersion")
        return@forEach
      }

      Logger.info("Installed suitable tool is found: $toolWithVer")
      val installedToolInfo = InstalledToolInfo(channelState.channelId, tool, false)
      emit(InstalledOrFound(installedToolInfo))
      // Results are awaited in compatibleToolIds order, so an earlier id wins even if a later
      // channel settled first.
      return@flow
    }
    } finally {
      toolStateJobs.forEach { it.cancel() }
    }

    Logger.info("Already installed suitable tool is not found")
    installAndWait(compatibleToolIds, minVersion)
  }

  private suspend fun FlowCollector<ToolInstallationState>.installAndWait(compatibleToolIds: List<ToolId>, minVersion: BuildNumber) {
    // Only the latest stable build of each id is checked; if it is below minVersion, that id is
    // dropped and no older build is tried.
    val buildToInstall = compatibleToolIds.firstNotNullOfOrNull { toolId ->
      availableToolsFacade.builds
        .queryBuildOrNull(BuildPredicate.latestStable(toolId))
        ?.takeIf { it.build.id >= minVersion }
    }
    // This covers both cases: no id produced a build, or the chosen build has no tool attached.
    if (buildToInstall?.tool == null) {
      Logger.info("Failed to find tool to install with at least `$minVersion` version")
      emit(NotFound)
      return
    }
    val availableTool = buildToInstall.tool
    val toolWithVer = "${availableTool.toolId} (${buildToInstall.build.id})"
    Logger.info("Try installing $toolWithVer")
    emit(Installing(buildToInstall))
    val channelId = toolManager.install(buildToInstall, InstallSource.InstalledAutomatically)
    // If the new channel is missing or settles in a Terminal state, Failed is emitted instead of a
    // result.
    val status = waitForStableState(channelId)
    val installedState = status?.channelState as? ChannelState.Idle
    if (installedState == null) {
      Logger.info("Failed to install $toolWithVer")
      emit(Failed)
      return
    }
    Logger.info("$toolWithVer is successfully installed")
    emit(InstalledOrFound(InstalledToolInfo(channelId, installedState.tool, true)))
  }

  private suspend fun waitForStableState(channelId: ChannelId): ChannelStatus? {
    val stateFlow = toolManager.state[channelId] ?: return null
    // This suspends until the channel is Idle or Terminal and skips every other state in between.
    val channelState = stateFlow.first { it is ChannelState.Idle || it is ChannelState.Terminal }
    return ChannelStatus(channelId, channelState)
  }

  sealed interface ToolInstallationState
  data object Started : ToolInstallationState
  data class Installing(val build: ToolBuild) : ToolInstallationState
  sealed interface TerminalToolInstallationState : ToolInstallationState
  data class InstalledOrFound(val info: InstalledToolInfo) : TerminalToolInstallationState
  data object NotFound : TerminalToolInstallationState
  data object Failed : TerminalToolInstallationState

  private data class ChannelStatus(val channelId: ChannelId, val channelState: State)

  /**
   * installed is true only when this manager performed the install, and false for a tool that was
   * found already present.
   */
  data class InstalledToolInfo(
    val channelId: ChannelId,
    val tool: InstalledTool,
    val installed: Boolean
  )
}
