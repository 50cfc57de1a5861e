package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcClient
import org.tinylog.kotlin.Logger

/** Hands an environment's agent part of the program's configuration once connected (accounts, proxy password). */
interface RemoteToolboxConfigurationProvider {
    suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment)
}

/** Runs every provider against a new connection; one provider's failure does not stop the others. */
class RemoteToolboxConfigurationManager(private val providers: List<RemoteToolboxConfigurationProvider>) {
    suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment): Unit = coroutineScope {
        providers.forEach { provider ->
            launch {
                try {
                    provider.configure(rpc, devEnvironment)
                } catch (e: Exception) {
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    Logger.warn(e, "Remote configuration by ${provider::class.simpleName} failed for ${devEnvironment.id}")
                }
            }
        }
    }
}
