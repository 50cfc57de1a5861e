package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.rpc.RpcClient

/** The program's kRPC client to an agent. */
interface ToolboxKrpcClient : RpcClient, CoroutineScope {
    /** Completes when the agent ends the connection, with its reason. */
    val serverDisconnectReason: Deferred<ServerDisconnectReason>
}

/** How connecting to an agent ended. */
sealed interface RpcConnectionResult {
    data class Success(val client: ToolboxKrpcClient) : RpcConnectionResult
    data class Failure(val handshakeFailure: HandshakeResult.Failed) : RpcConnectionResult
}

/** The client side of one connection to an agent: the handshake, then kRPC. */
interface RemoteToolboxClient {
    suspend fun connect(): RpcConnectionResult
}

interface RemoteToolboxClientFactory {
    fun create(jsonRpcProcess: RemoteToolboxProcess, supportsRedeploy: Boolean, scope: CoroutineScope): RemoteToolboxClient
}

/** The agent's side: serves one client connection at a time. */
interface RemoteToolboxServer {
    /** Serves [process] after a successful handshake; null when the handshake failed. */
    suspend fun serve(process: RemoteToolboxProcess): Job?
}

/** Qualifiers of the serializers modules. */
enum class RpcSerializer { Rpc }
