/*
 * Gathers logs from the local tool counterpart that matches a tool running on the remote side.
 * isApplicable depends only on whether a remote channel id was given, and collect requires that
 * id, so collect should only run after isApplicable returns true. collect asks the manipulation
 * service for the remote tool id and build number, then looks up a compatible local counterpart.
 * The log collector writes into a "Client" subfolder of a fresh temp directory, and collect
 * returns that directory. Each lookup or collection failure is logged and yields null.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

class CounterpartLogCollectionStep(
  private val environmentId: DevEnvironmentId,
  private val remoteChannelId: RemoteChannelId?,
  private val toolManipulationService: ToolManipulationService,
  private val counterpartManager: ToolCounterpartManager,
  private val toolLogCollector: ToolLogCollector,
  private val fileUtils: FileUtils,
  private val fileSystem: FileSystem,
) : LogCollectionStep {

  override val title: LocalizableString = trl("Collecting local counterpart tool logs")

  override suspend fun isApplicable(): Boolean {
    return remoteChannelId != null
  }

  override suspend fun collect(progress: MutableStateFlow<Float>): Path? {
    requireNotNull(remoteChannelId) { "Remote channel id is null" }
    Logger.info("Collecting client logs for $environmentId")

    // When the remote side does not know the channel, the step returns null instead of throwing.
    val (toolId, remoteBuildNumber) = toolManipulationService.getToolInfo(remoteChannelId) ?: run {
      Logger.error("Couldn't find the tool with channelId: $remoteChannelId on the remote side")
      return null
    }

    val localToolCounterpart = counterpartManager.findTool(
      ToolCounterpart.compatibleToolCounterpart(ToolCounterpart.Build(toolId, remoteBuildNumber))
    ) ?: run {
      Logger.warn("Couldn't find local client for $toolId-$remoteBuildNumber")
      return null
    }

    Logger.info("Local client for $environmentId has channelId $localToolCounterpart")

    // The returned path is the parent directory, so callers find the logs under its Client
    // subfolder.
    val outputDirectory = fileUtils.createTempDirectory("client-logs").toOkioPath()
    val folderForTheCollectedLogs = outputDirectory.resolve("Client")
        .also { fileSystem.createDirectories(it) }

    return try {
      toolLogCollector.collectLogsForChannel(localToolCounterpart, folderForTheCollectedLogs)
      outputDirectory
    } catch (e: Exception) {
      // Only Exception is caught. The partly filled temp directory is deleted asynchronously, so
      // no leftover output is returned.
      Logger.warn(e, "Failed to collect client logs for $toolId-$remoteBuildNumber")
      fileUtils.asyncDelete(outputDirectory.toNioPath())
      null
    }
  }

}
