package com.jetbrains.toolbox.agentNetworkApi.internal

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc
import kotlinx.serialization.Serializable

/** Why the client (the desktop program) leaves the agent. */
@Serializable
enum class ClientDisconnectReason { CLIENT_EXIT }

/** Why the agent ends the connection. */
@Serializable
enum class ServerDisconnectReason { SERVER_EXIT, OTHER_CLIENT_REQUEST }

/** The connection's own service: start-up, keepalive and the reasons of a disconnect. */
@Rpc
interface ControlService {
    suspend fun sendClientDisconnect(reason: ClientDisconnectReason)
    /** Returns once the agent is going away, with the reason. */
    suspend fun getServerDisconnectReason(): ServerDisconnectReason
    suspend fun serverReasonReceived()
    /** Returns the names of the agent's services once they are registered. */
    suspend fun awaitServicesRegistered(): List<String>
    /** The agent's pings; the client's pings go in [clientFlow]. */
    fun keepalive(clientFlow: Flow<Unit>): Flow<Unit>
}
