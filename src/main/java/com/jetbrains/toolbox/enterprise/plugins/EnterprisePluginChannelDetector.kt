package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

/** Finds the channel the IDE's plugin subscriptions hold for a plugin; null when it has none. */
interface EnterprisePluginChannelDetector {
  suspend fun detectPluginChannel(toolInstance: ToolInstance, pluginId: PluginId): EnterpriseSubscriptionChannels?
}

/** The channel the user selected and the one the server set, if any. */
data class EnterpriseSubscriptionChannels(
  val selectedChannel: EnterprisePluginChannel,
  val serverDefinedChannel: EnterprisePluginChannel?,
)
