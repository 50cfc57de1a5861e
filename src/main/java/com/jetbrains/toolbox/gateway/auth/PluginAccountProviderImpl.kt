/*
 * Adapts the generic account provider to accounts that a plugin builds through its
 * PluginAuthInterface. Login calls first have the plugin build an auth config from its own login
 * configuration, then convert it to the internal form, always with this provider's redirect URL,
 * before the base class runs the flow. When a token arrives, handle gives the plugin the token and
 * config so it can create its account, wraps that account with refresh timestamps, registers it
 * and ends the pending login. Fresh auth values later go back to the plugin through
 * updateAccountFromAuth. Plugin calls on the suspending paths run on Dispatchers.IO.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.network.BasicDownloadManager
import java.net.URI
import kotlin.time.Clock
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.datetime.toDeprecatedClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementation of [AccountProviderImpl] that manages plugin accounts.
 * This class bridges the public account API and the internal account management.
 */
internal class PluginAccountProviderImpl<A : Account, LoginConfiguration> constructor(
    id: String,
    displayName: String,
    urlPrefix: String,
    downloadManager: BasicDownloadManager,
    clock: Clock,
    clientProvider: ClientProvider,
    coroutineScope: CoroutineScope,
    private val redirectUrl: String,
    authManager: AuthManager<PluginAccountWrapper<A>, in PluginSecureToken>,
    private val pluginAuthInterface: PluginAuthInterface<A, LoginConfiguration>,
) : AccountProviderImpl<PluginAccountWrapper<A>, PluginSecureToken>(
    id = id,
    displayName = displayName,
    urlHost = "gateway",
    urlPrefix = urlPrefix,
    downloadManager = downloadManager,
    clock = clock.toDeprecatedClock(),
    clientProvider = clientProvider,
    authManager = authManager,
    coroutineScope = coroutineScope,
) {

    /**
     * Turns a newly obtained OAuth2 token into a registered account; the plugin sees only the
     * external forms of the token and config, never the internal objects.
     */
    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val secureToken = PluginSecureToken(token)

        // Plugin code may block, so it runs on the IO dispatcher rather than the caller's
        // dispatcher.
        val externalAccount = withContext(Dispatchers.IO) {
            pluginAuthInterface.createAccount(
                token = secureToken.toExternal(),
                authConfig = authConfig.toExternal(),
            )
        }

        // Expiry is measured from this moment: the refresh window starts at clock.now(), with the
        // length the token reports.
        val wrappedAccount = wrapAccount(
            account = externalAccount,
            lastRefreshedAt = clock.now(),
            refreshExpiresIn = token.refreshExpiresIn,
        )

        // The account is handed to add before the pending login is cancelled, so the login ends
        // only once the account, its token and config are registered.
        add(wrappedAccount, secureToken, authConfig)
        cancelLogin()
    }

    /**
     * A safe cast that returns null for accounts of any other class; the type argument is erased
     * at runtime, so only the wrapper class is checked.
     */
    override fun tryCast(account: com.jetbrains.toolbox.accounts.Account): PluginAccountWrapper<A>? {
        return account as? PluginAccountWrapper<A>
    }

    override suspend fun updateAccountFromAuth(
        account: PluginAccountWrapper<A>,
        auth: String,
    ): PluginAccountWrapper<A> {
        // The plugin rebuilds its account from the new auth header string and the account it had
        // before.
        val externalAccount = withContext(Dispatchers.IO) {
            pluginAuthInterface.updateAccount(PluginTokenWrapper(auth), account.javaPluginAccount)
        }

        // Only the plugin account is replaced; copy keeps the wrapper's refresh timestamps as they
        // were.
        return account.copy(javaPluginAccount = externalAccount)
    }


    override fun updateAccountTimestamp(
        account: PluginAccountWrapper<A>,
        lastRefreshedAt: Instant?,
        refreshExpiresIn: Duration?,
    ): PluginAccountWrapper<A> {
        // The two fields are treated differently: a null lastRefreshedAt keeps the old instant,
        // while refreshExpiresIn is taken as given. Passing (null, null) therefore keeps the old
        // timestamp but clears the expiry duration.
        return account.copy(
            lastRefreshedAt = lastRefreshedAt ?: account.lastRefreshedAt,
            refreshExpiresIn = refreshExpiresIn,
        )
    }

    /**
     * This provider never claims a URI for interception.
     */
    override fun getAccountToInterceptUri(uri: URI): PluginAccountWrapper<A>? {
        return null
    }

    /**
     * Wraps an external plugin account into the internal representation.
     */
    private fun wrapAccount(
        account: A,
        lastRefreshedAt: Instant?,
        refreshExpiresIn: Duration?,
    ): PluginAccountWrapper<A> {
        return PluginAccountWrapper(
            javaPluginAccount = account,
            lastRefreshedAt = lastRefreshedAt,
            refreshExpiresIn = refreshExpiresIn,
        )
    }

    /**
     * The plugin turns its own login configuration into an auth config, which is converted with
     * this provider's redirect URL; the base class's result string is returned unchanged.
     */
    fun initiateLogin(loginConfiguration: LoginConfiguration): String {
        val authConfig = pluginAuthInterface.createAuthConfig(loginConfiguration)
        return super.initiateLogin(authConfig.toInternal())
    }

    /**
     * Builds the auth config the same way as initiateLogin, so the code exchange uses the same
     * redirect URL as the login request.
     */
    suspend fun login(config: LoginConfiguration, code: String): Boolean? {
        val authConfig = pluginAuthInterface.createAuthConfig(config)
        return super.login(authConfig.toInternal(), code)
    }

    /**
     * Copies every field of the plugin's auth config except the redirect URL, which always comes
     * from this provider.
     */
    private fun com.jetbrains.toolbox.api.core.auth.AuthConfiguration.toInternal(): AuthConfiguration {
        return AuthConfiguration(
            authParams = authParams,
            tokenParams = tokenParams,
            authUrl = authUrl,
            redirectUrl = this@PluginAccountProviderImpl.redirectUrl,
            tokenUrl = tokenUrl,
            baseUrl = baseUrl,
            authorization = authorization,
            codeChallengeParamName = codeChallengeParamName,
            codeChallengeMethod = codeChallengeMethod,
            verifierParamName = verifierParamName,
        )
    }

}
