package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.jba.parseOIDCToken
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.TokenRefresher
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.UnauthorizedResponseAuthInterceptorCustomizer
import java.net.URI
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

/**
 * The account of the joined organisation: adds its token to requests for the organisation server, and takes a token
 * that the code flow (through the jetbrains://toolbox/enterprise/auth redirect) hands in. The organisation server's
 * OAuth paths and client id are hidden strings, so no sign-in
 * attempt can start and no token can be refreshed here.
 */
internal class ToolboxEnterpriseAccountProviderImpl(
    downloadManager: BasicDownloadManager,
    clock: Clock,
    private val environmentConfigSource: EnterpriseConfigManager,
    clientProvider: ClientProvider,
    authManager: AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>,
    scope: CoroutineScope,
    unauthorizedResponseAuthInterceptorCustomizer: UnauthorizedResponseAuthInterceptorCustomizer,
) : AccountProviderImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
    "IDE Services", "IDE Services", "toolbox", "enterprise/auth",
    downloadManager, clock, clientProvider, authManager, scope, unauthorizedResponseAuthInterceptorCustomizer,
), ToolboxEnterpriseAccountProvider {

    override val activeAccount = accounts.mapState { it.firstOrNull() }

    /** No attempt starts (the OAuth paths are hidden strings): the browser is sent to the organisation server itself. */
    override fun initiateLogin(machineConfig: TbeMachineConfig): String {
        Logger.warn("Signing in to ${machineConfig.tbeServerUrl} cannot start: the organisation's OAuth endpoints are not known")
        return machineConfig.browserUrl ?: machineConfig.tbeServerUrl
    }

    override fun updateAccountTimestamp(account: ToolboxEnterpriseAccount, updated: Instant?, lastSynced: Duration?) =
        account.copy(lastRefreshedAt = updated ?: account.lastRefreshedAt, refreshExpiresIn = lastSynced)

    override fun tryCast(account: Account): ToolboxEnterpriseAccount? = account as? ToolboxEnterpriseAccount

    override suspend fun handle(token: OAuth2Token, authConfiguration: AuthConfiguration) {
        val serverUrl = environmentConfigSource.config.value?.machineConfig?.tbeServerUrl ?: authConfiguration.baseUrl
        val claims = token.idToken?.parseOIDCToken()
        val subject = claims?.sub ?: serverUrl
        val account = ToolboxEnterpriseAccount(
            id = subject,
            fullName = claims?.fullName ?: claims?.email ?: subject,
            email = claims?.email ?: subject,
            tbeServerUrl = serverUrl,
            lastRefreshedAt = clock.now(),
            refreshExpiresIn = token.refreshExpiresIn,
        )
        activeAccount.value?.let { logout(it.id) }
        add(account, OAuthSecureToken(token), authConfiguration)
        cancelLogin()
    }

    /** Only requests to the organisation server of the signed-in account carry its token. */
    override fun getAccountToInterceptUri(uri: URI): ToolboxEnterpriseAccount? {
        val account = activeAccount.value ?: return null
        return account.takeIf { runCatching { URI(it.tbeServerUrl).host }.getOrNull() == uri.host }
    }
}

/** Refuses every refresh of an organisation token: the server's token endpoint and client id are hidden strings. */
internal class ToolboxEnterpriseTokenRefresher(downloadManager: BasicDownloadManager, clock: Clock) : TokenRefresher<ToolboxEnterpriseAccount, OAuthSecureToken> {
    override suspend fun refresh(account: ToolboxEnterpriseAccount, previousToken: OAuthSecureToken): LookupResult<OAuthSecureToken> =
        LookupResult.NotFound("the token endpoint of ${account.tbeServerUrl} is not known; sign in again")
}
