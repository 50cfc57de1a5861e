/*
 * Manages a single active JetBrains account on top of the generic account provider, building
 * OAuth2 login configurations, turning returned tokens into accounts and deciding which request
 * URIs receive that account's credentials. A login starts in initiateLogin, which hands an
 * AuthConfiguration to the base class; the token comes back through handle, which parses the ID
 * token, logs out any previous active account, adds the new one and records its id in settings and
 * IntelliJ preferences. Logout clears those records only when the active account is the one
 * removed. At load time tryLoadAccounts keeps one account and drops the rest after a delay.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.extensions.belongsToDomain
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.settings.JetBrainsAccountSettings
import com.jetbrains.toolbox.settings.SettingsManager

import java.net.URI

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.text.Charsets
import kotlin.time.Duration
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import org.tinylog.kotlin.Logger

internal open class JetBrainsAccountProviderImpl(
    private val intellijPreferenceManager: IntellijPreferenceManager,
    private val jbaConfig: JetBrainsAccountConfig,
    private val settingsManager: SettingsManager,
    downloadManager: BasicDownloadManager,
    clock: Clock,
    clientProvider: ClientProvider,
    authManager: AuthManager<JetBrainsAccount, in JetBrainsAccountSecureToken>,
    coroutineScope: CoroutineScope,
) : AccountProviderImpl<JetBrainsAccount, JetBrainsAccountSecureToken>("JetBrains Account", "JetBrains Account",
    "toolbox", "jba", downloadManager, clock, clientProvider, authManager, coroutineScope), JetBrainsAccountProvider {

    /**
     * Nothing is stored separately: the active account is whichever account is first in the base
     * class's accounts state, and an empty list yields null.
     */
    override val activeAccount = accounts.mapState { it.firstOrNull() }

    override fun updateAccountTimestamp(
        account: JetBrainsAccount,
        lastRefreshedAt: Instant?,
        refreshExpiresIn: Duration?
    ): JetBrainsAccount {
        // A null lastRefreshedAt keeps the previous value, but refreshExpiresIn is always
        // overwritten, so passing null clears it.
        return account.copy(
            lastRefreshedAt = lastRefreshedAt ?: account.lastRefreshedAt,
            refreshExpiresIn = refreshExpiresIn
        )
    }

    override suspend fun updateAccountFromAuth(account: JetBrainsAccount, auth: String): JetBrainsAccount {
        // Strips the "Bearer " scheme before parsing. Any claim missing from the token leaves that
        // field as it was; for example, a token without an email keeps account.email.
        val parsedToken = auth.removePrefix("Bearer ").parseOIDCToken()
        return account.copy(
            fullName = parsedToken.fullName ?: account.fullName,
            email = parsedToken.email ?: account.email,
            linkedEmails = parsedToken.linkedEmails ?: account.linkedEmails,
        )
    }

    override fun getAccountToInterceptUri(uri: URI): JetBrainsAccount? {
        // With overridden JBA settings, a URI must first pass suitableForJbaSpoofing. For example,
        // with a custom base URL, a request to jetbrains.com gets null even though the domain
        // check below would match.
        if (isJbaSpoofingOn() && !suitableForJbaSpoofing(uri)) return null
        val currentAccount = activeAccount.value ?: return null
        return when {
            uri.belongsToDomain("jetbrains.com") -> currentAccount
            uri.belongsToDomain("toolbox.app") -> currentAccount
            uri.host == URI.create(jbaConfig.jbaBaseUrl).host -> currentAccount
            else -> null
        }
    }

    // Spoofing is on when any of the JBA settings differs from the built-in defaults
    private fun isJbaSpoofingOn(): Boolean {
        return !(jbaConfig.jbaBaseUrl == JBAConstants.JBA_BASE_URL
                && jbaConfig.oAuthClientId == JBAConstants.JBA_OAUTH_CLIENT_ID
                && jbaConfig.JBAConfigUrl == JBAConstants.JBA_CONFIG_URL)
    }

    /**
     * Hosts are compared exactly, and URI.create throws IllegalArgumentException if a configured
     * URL has invalid syntax.
     */
    private fun suitableForJbaSpoofing(uri: URI) = uri.belongsToDomain("staging.toolbox.app")
           || uri.host == URI.create(jbaConfig.jbaBaseUrl).host
           || uri.host == URI.create(jbaConfig.JBAConfigUrl).host


    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val jbaToken = JetBrainsAccountSecureToken(token, authConfig.requestId)
        val parsedToken = jbaToken.idToken.parseOIDCToken()

        // If the token lacks accountId, the id falls back to sub. Likewise, a missing email falls
        // back to sub, so the account always has an id and an email value.
        val account = JetBrainsAccount(
            id = parsedToken.accountId ?: parsedToken.sub,
            fullName = parsedToken.fullName ?: "",
            login = parsedToken.jbaLogin,
            email = parsedToken.email ?: parsedToken.sub,
            linkedEmails = parsedToken.linkedEmails ?: listOf(),
            lastRefreshedAt = clock.now(),
            refreshExpiresIn = token.refreshExpiresIn
        )

        // Only one account is kept. Logging out first means its reset of settings and the IntelliJ
        // user id happens before the new values are written below, not after.
        activeAccount.value?.let { logout(it.id) }
        add(account, jbaToken, authConfig)

        settingsManager.updateSettings { current -> current.copy(jba = JetBrainsAccountSettings(account.id)) }

        intellijPreferenceManager.setIntelliJUserId(parsedToken.accountUid, jbaToken.idToken)
        // Called last, after the account, settings and preferences are all stored.
        cancelLogin()
    }

    /**
     * ideToken must be Base64 of UTF-8 JSON in OAuth2Response form. Bad Base64 or bad JSON emits
     * MalformedToken, cancels login and returns false, while any failure inside handle is
     * swallowed as false with no event.
     */
    @OptIn(ExperimentalEncodingApi::class)
    override suspend fun tryHandleIDEToken(ideToken: String): Boolean {
        val response: OAuth2Response
        try {
            response = jsonx.decodeFromString(OAuth2Response.serializer(), String(Base64.decode(ideToken), Charsets.UTF_8))
        } catch (e: Exception) {
            Logger.error(e, "Malformed IDE authorization token")
            _authEvent.emit(AuthEvent.MalformedToken(this))
            cancelLogin()
            return false
        }
        return try {
            handle(response)
        } catch (_: Throwable) {
            false
        }
    }

    @OptIn(ExperimentalUuidApi::class)
    override fun initiateLogin(manual: Boolean): String {
        val redirectUri = if (manual) {
            jbaConfig.urls.value.manualRedirectUri
        } else {
            listOf("jetbrains://", "toolbox", "/jba", "/auth").joinToString("")
        }

        val config = AuthConfiguration(
            authParams = mapOf(
                "client_id" to jbaConfig.oAuthClientId,
                "response_type" to "code",
                "scope" to listOf("offline_access", "openid", "r_assets", "r_ide_auth").joinToString("%20")
            ),
            tokenParams = mapOf(
                "grant_type" to "authorization_code",
                "client_id" to jbaConfig.oAuthClientId
            ),
            redirectUrl = redirectUri,
            tokenUrl = jbaConfig.urls.value.tokenUrl,
            manual = manual,
            authUrl = jbaConfig.urls.value.authUrl,
            requestId = Uuid.random().toString()
        )
        Logger.info("Creating session ID '${config.requestId}'")
        return initiateLogin(config)
    }

    override fun initiateSignup(): String = jbaConfig.urls.value.signupUrl

    override suspend fun handleCredentials(account: JetBrainsAccount, authorization: AuthToken) {
        // Switching to a different account logs out the current one, so only one stays active. The
        // same id is simply updated in place.
        activeAccount.value?.let { currentAccount ->
            if (currentAccount.id != account.id) {
                logout(currentAccount.id)
            }
        }

        updateAccount(account.id) { account }
        authManager.cache(account.id, authorization)
    }

    override suspend fun logout(id: String) {
        // Captured before super.logout, because removal can change activeAccount. Comparing
        // afterwards could miss that the active account was the one logged out.
        val currentAccount = activeAccount.value
        super.logout(id)
        if (currentAccount?.id == id) {
            settingsManager.updateSettings { it.copy(jba = JetBrainsAccountSettings()) }
            intellijPreferenceManager.removeIntelliJUserId()
        }
    }

    override fun tryCast(account: Account): JetBrainsAccount? = (account as? JetBrainsAccount)

    /**
     * Non-JBA accounts are ignored. Example: with accounts [A, B] and settings naming B, B is kept
     * and A is removed later. If the saved id matches none, the first account wins.
     */
    override fun tryLoadAccounts(accounts: List<Account>) {
        val jbaAccounts = accounts.mapNotNull { tryCast(it) }

        if (jbaAccounts.isEmpty()) {
            settingsManager.updateSettings { it.copy(jba = JetBrainsAccountSettings()) }
            return
        }

        // The stored id is read before the update on the next line replaces it.
        val savedAccount = jbaAccounts.find { it.id == settingsManager.settings.value.jba.active } ?: jbaAccounts.first()
        settingsManager.updateSettings { it.copy(jba = JetBrainsAccountSettings(active = savedAccount.id)) }

        updateAccount(savedAccount.id) { savedAccount }
        val extraAccounts = jbaAccounts.filterNot { it == savedAccount }
        if (extraAccounts.isNotEmpty()) {
            coroutineScope.launch {
                // wait before reporting and removing the extra accounts
                delay(10000L)
                // The event names the kept account and is emitted before removal. Extras are
                // removed only through authManager, not logout, so settings and IntelliJ
                // preferences are left as set above.
                _authEvent.emit(AuthEvent.ExtraAccountsRemoved(this@JetBrainsAccountProviderImpl, savedAccount))
                extraAccounts.forEach { authManager.remove(it.id) }
            }
        }
    }
}
