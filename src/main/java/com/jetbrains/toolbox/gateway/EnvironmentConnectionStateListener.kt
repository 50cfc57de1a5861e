package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.Flow

/** The connection state of a plugin's environment, by the plugin's own environment id. */
interface EnvironmentConnectionStateListener {
    fun getAgentState(environmentId: String): Flow<ConnectionState>
}
