package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.platform.tools.PluginId
import kotlinx.serialization.Serializable

/** The entries of an IDE's `tbe-plugin-subscriptions.json`. */
data class EnterprisePluginSubscriptions(val pluginSubscriptions: List<EnterprisePluginSubscription>)

/** One plugin the IDE subscribed to, with the channel the user picked and the one the server set. */
@Serializable
data class EnterprisePluginSubscription(
  val descriptor: Descriptor,
  val channel: EnterprisePluginChannel,
  val serverDefinedChannel: EnterprisePluginChannel? = null,
) {
  @Serializable
  data class Descriptor(val pluginId: PluginId)
}
