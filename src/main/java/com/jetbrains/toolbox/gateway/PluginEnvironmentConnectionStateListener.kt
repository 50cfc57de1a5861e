/*
 * Turns an environment id scoped to this plugin into a full `DevEnvironmentId` by pairing it with
 * the plugin's provider id. It then delegates the agent-state query to the shared
 * `ConnectionStateListener` and returns that flow as is.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.Flow

internal class PluginEnvironmentConnectionStateListener(private val pluginId: String,
                                                        private val connectionStateListener: ConnectionStateListener) : EnvironmentConnectionStateListener {

  override fun getAgentState(environmentId: String): Flow<ConnectionState> {
    val devEnvironmentId = DevEnvironmentId(DevEnvironmentProviderId(pluginId), environmentId)
    return connectionStateListener.getAgentState(devEnvironmentId)
  }
}
