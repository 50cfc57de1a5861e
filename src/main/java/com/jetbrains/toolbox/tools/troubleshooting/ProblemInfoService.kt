/*
 * Looks up the name, version, build number, product code and icon of the tool behind a channel. It
 * prefers the copy installed in a remote dev environment over the local installation. The remote
 * path goes from the running tool process's state to its client connection, then to that
 * connection's target environment, and then to that environment's own tool state manager. Any
 * missing link yields null, so getToolInfo falls back to the local installation.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.coroutineScope

class ProblemInfoService(
  private val toolProcessManager: ToolProcessManager,
  private val localToolStateManager: ToolStateManager,
  private val devEnvironmentManager: DevEnvironmentManager?,
  private val connectionTracker: ClientConnectionTracker?,
) {

  data class ToolInfo(
    val name: String,
    val version: String,
    val buildNumber: String,
    val productCode: String?,
    val icon: ImageId?,
  )

  /**
   * Returns null only when neither a remote nor a local description is found.
   */
  suspend fun getToolInfo(channelId: ChannelId): ToolInfo? {
    return getRemoteToolDescription(channelId)?.toToolInfo() ?: getLocalToolDescription(channelId)?.toToolInfo()
  }

  private fun ToolDescription.toToolInfo(): ToolInfo {
    return ToolInfo(toolName, versionName, buildNumber.value, productCode, icon)
  }

  private suspend fun getLocalToolDescription(channelId: ChannelId): ToolDescription? {
    return localToolStateManager.getInstalledTool(channelId).value
  }

  // Resolves the tool installed in the remote dev environment the running tool's connection targets.
  private suspend fun getRemoteToolDescription(channelId: ChannelId): ToolDescription? {
    val toolProcess = toolProcessManager.findByChannelId(channelId)
    val state = toolProcess?.state?.value ?: return null
    // Without both optional managers the remote lookup is disabled, and callers get local info
    // only.
    if (connectionTracker == null || devEnvironmentManager == null) {
      return null
    }
    // Only process states implementing MaybeHasConnection carry a connection; any other state ends
    // the remote lookup.
    val connection = (state as? ToolProcessState.MaybeHasConnection)?.connection ?: return null
    val connectionState = connectionTracker.tryFindConnectionByIdeId(connection) ?: return null
    val targetEnvironment = connectionState.targetEnvironment ?: return null
    val (environmentId, remoteChannelId) = targetEnvironment.run {
      DevEnvironmentId(
        DevEnvironmentProviderId(pluginId),
        environmentId,
      ) to ChannelId(targetIde)
    }
    // Scans every provider's current environments, where a null list contributes nothing, and
    // takes the first whose id matches.
    val environment = devEnvironmentManager.providers.value.flatMap { it.environments.value ?: emptyList() }.firstOrNull {
      it.id == environmentId
    }
    // coroutineScope supplies the scope that getToolStateManager takes, and it returns only after
    // that scope's child coroutines finish.
    return coroutineScope {
      val toolStateManager = environment?.rawInterfaces?.value?.getToolStateManager(this) ?: return@coroutineScope null
      val installedToolFlow = toolStateManager.getInstalledTool(remoteChannelId) ?: return@coroutineScope null
      installedToolFlow.value
    }
  }
}
