package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfigurationImpl
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.jba.parseOIDCToken
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.UnauthorizedResponseAuthInterceptorCustomizer
import java.net.URI
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The OAuth endpoints of the organisation server, under its URL. The first commit hides the real paths (hidden
 * strings); these are the program's own, served by the organisation-server stand-in that a setting points at.
 */
internal object ToolboxEnterpriseOAuthPaths {
    const val AUTHORIZE = "/api/oauth/authorize"
    const val TOKEN = "/api/oauth/token"
    const val CLIENT_ID = "toolbox"
    const val REDIRECT_URI = "jetbrains://toolbox/enterprise/auth"

    fun url(serverUrl: String, path: String) = serverUrl.trimEnd('/') + path
}

/**
 * Signs in to the joined organisation (OAuth code flow with PKCE through the browser and the
 * jetbrains://toolbox/enterprise/auth redirect) and adds the token to requests for the organisation server.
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

    override fun initiateLogin(machineConfig: TbeMachineConfig): String {
        val serverUrl = machineConfig.tbeServerUrl
        return initiateLogin(
            AuthConfiguration(
                authParams = mapOf("client_id" to ToolboxEnterpriseOAuthPaths.CLIENT_ID, "response_type" to "code"),
                tokenParams = mapOf("grant_type" to "authorization_code", "client_id" to ToolboxEnterpriseOAuthPaths.CLIENT_ID),
                authUrl = ToolboxEnterpriseOAuthPaths.url(machineConfig.browserUrl ?: serverUrl, ToolboxEnterpriseOAuthPaths.AUTHORIZE),
                redirectUrl = ToolboxEnterpriseOAuthPaths.REDIRECT_URI,
                tokenUrl = ToolboxEnterpriseOAuthPaths.url(serverUrl, ToolboxEnterpriseOAuthPaths.TOKEN),
                baseUrl = serverUrl,
            )
        )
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

/** Refreshes organisation tokens at the token endpoint of the account's server. */
internal class ToolboxEnterpriseTokenRefresher(
    downloadManager: BasicDownloadManager,
    clock: Clock,
) : OAuthTokenRefresherImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
    requestName = "IDE Services",
    downloadManager = downloadManager,
    clock = clock,
) {
    override fun createRefreshConfiguration(account: ToolboxEnterpriseAccount): RefreshConfiguration =
        RefreshConfigurationImpl(
            ToolboxEnterpriseOAuthPaths.url(account.tbeServerUrl, ToolboxEnterpriseOAuthPaths.TOKEN),
            mapOf("grant_type" to "refresh_token", "client_id" to ToolboxEnterpriseOAuthPaths.CLIENT_ID),
            null,
            ContentType.FORM_URL_ENCODED,
            true,
        )

    override fun updateToken(previousToken: OAuthSecureToken, newToken: OAuth2Token, requestId: String?): OAuthSecureToken =
        previousToken.updateFrom(newToken)
}
