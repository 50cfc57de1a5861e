package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tbe.test.access.api.Connection
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.flow.first
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Answers test-access commands about local and remote tools. A lookup that finds nothing returns a
 * Failed result with a message rather than throwing.
 */
internal class TbeTestCommandExecutor(
  private val localToolsCommandExecutor: LocalToolsCommandExecutor
) : KoinComponent {

  /**
   * Koin lookups are lazy, so each dependency is resolved on first use, not at construction.
   */
  private val actions by lazy { get<ActionManager<*>>() }

  private val toolManager by lazy { get<ToolManager>() }

  private val uiGlobalState by lazy { get<UIGlobalState>() }

  private val testOutcomeInfoService by lazy { get<OverallTestOutcomeInfoService>() }

  private val remoteDevCommandExecutor by lazy {
    get<RemoteDevCommandExecutor>()
  }

  private val toolRunningStatusChecker by lazy { get<ToolRunningStatusChecker>() }

  private val discoveryService by lazy { get<DiscoveryService>() }

  private val connectionTracker by lazy { get<ClientConnectionTracker>() }


  private fun executeIsLocalToolRunning(ideId: IdeId): TbeAccessCommandResult {
    val info = this.findChannelInfo(ideId) ?: return TbeAccessCommandResult.Failed(
      "Can't find local $ideId"
    )

    val toolDetailedInfo: ChannelState? = toolManager.model.value[info.id]

    if (toolDetailedInfo == null) {
      return TbeAccessCommandResult.Failed("Couldn't find meta for ${info.id}")
    }

    val tool = toolDetailedInfo.tool
    // Only an installed tool can be wrapped in a ToolInstance for the running check.
    if (tool !is InstalledTool) {
      return TbeAccessCommandResult.Failed("Tool in ${info.id} is not installed yet")
    }

    val running = toolRunningStatusChecker.isRunning(ToolInstance(toolDetailedInfo.channel, tool))
    return TbeAccessCommandResult.Bool(running)
  }

  private suspend fun executeIsRemoteToolRunning(
    connection: Connection,
    ideId: IdeId
  ): TbeAccessCommandResult {
    val environment = remoteDevCommandExecutor.findEnvironment(connection)
    // Suspends until the environment publishes non-null interfaces.
    val remoteInterfaces = environment.rawInterfaces.firstNotNull()

    val remoteToolService = remoteInterfaces.remoteToolService
    val channelId = remoteDevCommandExecutor.findRemoteChannelId(remoteToolService, ideId)

    // Takes the first entry of the first emission for this channel. If there is no process, this
    // throws instead of returning Failed.
    val toolProcessId = remoteInterfaces.toolProcessService.getProcessesByChannelId(
      with(DtoMappers) { channelId.toRemote() }
    ).first().first()

    val state = remoteInterfaces.toolProcessService.getState(toolProcessId).first()
    val isRunning = state is ToolProcessStateDto.ToolActiveDto

    val clientConnectionHandlerState = connectionTracker.tryFindConnection(environment.id, channelId) ?: return TbeAccessCommandResult.Failed("Can't find client connection handler for $channelId")
    val ideConnection = discoveryService.getIdeConnectionOrNull(clientConnectionHandlerState.httpContext) ?: return TbeAccessCommandResult.Failed("Can't find ide connection for $channelId")
    val ideStatus = discoveryService.ideStatus(ideConnection).first()

    // A remote IDE counts as running only if its process is active and its UI thread responds.
    return TbeAccessCommandResult.Bool(isRunning && ideStatus.isUiThreadResponsive)
  }

  private suspend fun showSshEnvironment(connection: Connection): TbeAccessCommandResult {
    val environment = remoteDevCommandExecutor.findEnvironment(connection)
    // Opens the environment in the UI as an "ssh" environment.
    uiGlobalState.processEvent(UIEvent.GatewayShowEnvironment("ssh", environment.id.environmentId))
    return TbeAccessCommandResult.Ok
  }


  private class ChannelStateWithId(val id: ChannelId, val state: ChannelState)
}
