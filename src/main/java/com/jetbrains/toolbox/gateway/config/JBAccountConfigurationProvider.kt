/*
 * Keeps an environment's agent supplied with JetBrains Account credentials. One child coroutine
 * answers the agent's token refresh requests by forcing a local refresh. The main flow sends the
 * active account and its token whenever the account changes. Both run inside configure's own
 * coroutineScope, so configure does not return while either is still collecting.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.remote.JBAccountData
import com.jetbrains.toolbox.gateway.remote.JBAuthenticationService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcClient
import kotlinx.rpc.withService
import org.tinylog.kotlin.Logger

/** Sends the active JetBrains Account and its token to an environment's agent, and refreshes it on request. */
internal class JBAccountConfigurationProvider(
    private val jetBrainsAccountProvider: JetBrainsAccountProvider
) : RemoteToolboxConfigurationProvider {

    override suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment): Unit = coroutineScope {
        val service = rpc.withService<JBAuthenticationService>()
        launch {
            service.tokenRefreshRequests().collectLatest {
                try {
                    // collectLatest cancels a refresh that is still running when a newer request
                    // arrives.
                    jetBrainsAccountProvider.getAuth(it, forceRefresh = true)
                } catch (e: Exception) {
                    currentCoroutineContext().ensureActive()
                    Logger.warn(e, "Couldn't refresh JetBrains Account token for Remote Toolbox instance due to exception")
                }
            }
        }
        jetBrainsAccountProvider.activeAccount
            .mapLatest { account ->
                if (account == null || account.expired) return@mapLatest null
                try {
                    JBAccountData(account, jetBrainsAccountProvider.getAuth(account.id))
                } catch (e: Exception) {
                    currentCoroutineContext().ensureActive()
                    Logger.warn(e, "Couldn't send JetBrains Account credentials to Remote Toolbox instance due to exception")
                    // A failed token fetch becomes null, which filterNotNull drops, so nothing is
                    // sent for that account.
                    null
                }
            }
            .filterNotNull()
            .collectLatest { service.handleCredentials(it) }
    }
}
