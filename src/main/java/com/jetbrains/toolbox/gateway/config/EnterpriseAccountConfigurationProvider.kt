/*
 * Pushes the organisation account and its token to an environment's agent over RPC for as long as
 * configure keeps collecting. The organisation config and the active account are combined, and
 * each usable account leads to one token fetch and one handleCredentials call.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.remote.EnterpriseAccountData
import com.jetbrains.toolbox.gateway.remote.EnterpriseAuthenticationService
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.rpc.RpcClient
import kotlinx.rpc.withService
import org.tinylog.kotlin.Logger

/**
 * Sends the organisation account and its token to an environment's agent while the machine is in an
 * organisation. [settingsManager] is handed in by the module; no setting gates this yet.
 */
internal class EnterpriseAccountConfigurationProvider(
    @Suppress("unused") private val settingsManager: SettingsManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseConfigManager: EnterpriseConfigManager,
) : RemoteToolboxConfigurationProvider {

    override suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment) {
        val service = rpc.withService<EnterpriseAuthenticationService>()
        // An account passes only while an organisation config exists and the account's expired
        // flag is false; a null account or a missing config yields null, which the collector
        // skips.
        combine(enterpriseConfigManager.config, enterpriseAccountProvider.activeAccount) { config, account ->
            account.takeIf { config != null && it?.expired == false }
        }.collectLatest { account ->
            if (account == null) return@collectLatest
            try {
                service.handleCredentials(EnterpriseAccountData(account, enterpriseAccountProvider.getAuth(account.id)))
            } catch (e: Exception) {
                // Rethrows when the collector was cancelled, for example by a newer account
                // through collectLatest, so cancellation is not logged as a failure.
                currentCoroutineContext().ensureActive()
                Logger.warn(e, "Couldn't send organisation credentials to Remote Toolbox instance due to exception")
            }
        }
    }
}
