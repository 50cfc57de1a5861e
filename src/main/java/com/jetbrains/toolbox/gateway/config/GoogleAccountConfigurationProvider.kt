/*
 * Bridges local Google accounts to a remote Toolbox instance over an RPC service. configure runs
 * two loops inside one coroutineScope. A child coroutine answers the remote side's token refresh
 * requests by forcing a refresh, while the main flow sends credentials for the first unexpired
 * account whenever the account list changes. The call suspends until both loops end. Errors are
 * logged, not rethrown, except cancellation.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.accounts.GoogleAccountProvider
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.remote.GoogleAccountData
import com.jetbrains.toolbox.gateway.remote.GoogleAuthenticationService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcClient
import kotlinx.rpc.withService
import org.tinylog.kotlin.Logger

internal class GoogleAccountConfigurationProvider(
    private val googleAccountProvider: GoogleAccountProvider
) : RemoteToolboxConfigurationProvider {

    override suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment): Unit = coroutineScope {
        val service = rpc.withService<GoogleAuthenticationService>()
        launch {
            // Refresh the token of each account the remote side asks for
            service.tokenRefreshRequests().collectLatest {
                try {
                    googleAccountProvider.getAuth(it, forceRefresh = true)
                } catch (e: Exception) {
                    // When collectLatest cancels this block for a newer request, the caught
                    // exception is cancellation, so ensureActive rethrows it instead of logging it
                    // as a refresh failure.
                    currentCoroutineContext().ensureActive()
                    Logger.warn(e, "Couldn't refresh Google account token for Remote Toolbox instance due to exception")
                }
            }
        }
        // Only the first account counts; an empty list or an expired first account emits nothing,
        // so no new credentials are sent.
        googleAccountProvider.accounts.mapNotNull { it.firstOrNull()?.takeIf { account -> !account.expired } }
            .mapLatest {
                // mapLatest cancels a pending getAuth when the account changes, so a token for an
                // older account is not sent.
                try {
                    val token = googleAccountProvider.getAuth(it.id)
                    GoogleAccountData(it, token)
                } catch(e: Exception) {
                    currentCoroutineContext().ensureActive()
                    Logger.warn(e, "Couldn't send Google account credentials to Remote Toolbox instance due to exception")
                    // A null result marks the failure so filterNotNull drops it rather than
                    // sending it.
                    null
                }
            }
            .filterNotNull()
            .collectLatest { service.handleCredentials(it) }
    }
}
