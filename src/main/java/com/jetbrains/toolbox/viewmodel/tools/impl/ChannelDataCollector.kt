/*
 * Turns each map of channel states into a set of ChannelData for the cleanup view model. Only
 * channels whose tool id equals WellKnownApplications.jetBrainsClient are kept, and the whole set
 * goes to the downstream collector in one emission.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.intellij.getCurrentDefaultConfigDirectories
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelDataCollector(
  private val downstream: FlowCollector<Set<FrontendToolCleanupViewModelImpl.ChannelData>>,
) : FlowCollector<Map<ChannelId, ChannelState>> {

  override suspend fun emit(value: Map<ChannelId, ChannelState>) {
    val entries = value.mapNotNull { (channelId, channel) ->
      if (channel.tool.toolId == WellKnownApplications.jetBrainsClient) {
        val toolName = channel.tool.toolName
        val toolBuildNumber = channel.tool.buildNumber
        val installDirectory = channel.channel.installationDirectory
        // Null when no default config directories resolve; the channel is still included, just
        // without a logs path.
        val logsDirectory = channel.getCurrentDefaultConfigDirectories()?.logs?.expanded
        FrontendToolCleanupViewModelImpl.ChannelData(
          channelId,
          toolName,
          toolBuildNumber,
          installDirectory,
          logsDirectory,
          null
        )
      } else {
        null
      }
    }.toSet()
    // Sent even when nothing matches, so downstream gets an empty set.
    downstream.emit(entries)
  }
}
