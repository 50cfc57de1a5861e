/*
 * Defines the concrete account kinds, the keychain token wrapper of each provider, the provider
 * interfaces and the lookup of a provider in the AccountManager. Account subclasses are stored
 * polymorphically under their SerialName tags, so those tags are part of the stored format. Most
 * secure tokens turn their OAuth2Token into an AuthToken with a Bearer header, and their
 * updateFrom merges in a refreshed token so that fields the server leaves out are kept.
 * JBAIAccount and PluginAccountWrapper take their identity from a wrapped account instead of
 * storing their own.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration

/**
 * The tag "jetbrains-account" marks this class in the accounts file; accounts saved under a tag no
 * class declares cannot be matched back to it.
 */
@Serializable
@SerialName("jetbrains-account")
data class JetBrainsAccount(
    override val id: String,
    override val fullName: String,
    val login: String? = null,
    val email: String,
    val linkedEmails: List<String> = emptyList(),
    override val lastRefreshedAt: Instant? = null,
    override val refreshExpiresIn: Duration? = null,
) : Account() {
    /**
     * The same value as fullName, under another name.
     */
    val name: String get() = fullName

    /** An account of the program maker's own staff, which internal-only features require. */
    val isInternal: Boolean get() = (linkedEmails + email).any { it.endsWith(INTERNAL_DOMAIN, ignoreCase = true) }
}

// A placeholder; the real domain is the maker's.
private const val INTERNAL_DOMAIN = "@corp.example"

@Serializable
@SerialName("google-account")
data class GoogleAccount(
    override val id: String,
    override val fullName: String,
    val email: String,
    override val lastRefreshedAt: Instant? = null,
    override val refreshExpiresIn: Duration? = null,
) : Account()

/**
 * The interceptor of the organisation provider uses tbeServerUrl to choose which requests carry
 * this account's token. Its isInternal checks only email, while JetBrainsAccount's also checks
 * linkedEmails.
 */
@Serializable
@SerialName("toolbox-enterprise-account")
data class ToolboxEnterpriseAccount(
    override val id: String,
    override val fullName: String,
    val email: String,
    val tbeServerUrl: String,
    val isAdmin: Boolean = false,
    override val lastRefreshedAt: Instant? = null,
    override val refreshExpiresIn: Duration? = null,
) : Account() {
    /** Same rule as [JetBrainsAccount.isInternal]. */
    val isInternal: Boolean get() = email.endsWith(INTERNAL_DOMAIN, ignoreCase = true)
}

/** The JetBrains AI account of a JetBrains Account under one licence. */
@Serializable
@SerialName("jbai-account")
data class JBAIAccount(val jba: JetBrainsAccount, val licenseId: String) : Account() {
    /**
     * Joins the JetBrains Account id and the licence id with a slash, for example "u1" and "L7"
     * give "u1/L7", so one JetBrains Account can have a separate AI account for each licence.
     */
    override val id: String get() = "${jba.id}/$licenseId"
    override val fullName: String get() = jba.fullName
    /**
     * The refresh data is the wrapped account's, so expired is true for this account exactly when
     * it is true for jba.
     */
    override val lastRefreshedAt: Instant? get() = jba.lastRefreshedAt
    override val refreshExpiresIn: Duration? get() = jba.refreshExpiresIn
}

/**
 * The header is "Bearer " followed by the access token. For example, access token "abc" gives
 * "Bearer abc", which AuthToken.accessToken reads back as "abc". Every wrapper in this file except
 * GoogleAccountSecureToken and JBAIToken builds its header this way.
 */
private fun OAuth2Token.toAuthToken() = AuthToken("Bearer $accessToken", expiresAt, idToken)

/** Merges a refreshed token into a stored one: what the server leaves out is kept. */
private fun OAuth2Token.mergedWith(newToken: OAuth2Token) = newToken.copy(
    refreshToken = newToken.refreshToken ?: refreshToken,
    idToken = newToken.idToken ?: idToken,
    refreshExpiresIn = newToken.refreshExpiresIn ?: refreshExpiresIn,
)

@Serializable
data class JetBrainsAccountSecureToken(val token: OAuth2Token, val requestId: String? = null) : SecureAccountToken {
    // checkNotNull throws IllegalStateException when there is no id token. mergedWith keeps an
    // earlier id token when a refresh sends none, so this fails only for a token that never had
    // one, including when it is reached through refreshedAuth.
    val idToken: String get() = checkNotNull(token.idToken) { "The JetBrains Account token has no id_token" }
    override val refreshToken: String? get() = token.refreshToken
    override fun toAuthToken() = token.toAuthToken()
    // The provider reads the account's name and e-mails from the id token.
    override fun refreshedAuth() = idToken
    // A null requestId, whether left as the default or passed explicitly, keeps the current one. A
    // request id can therefore be replaced but never cleared.
    fun updateFrom(newToken: OAuth2Token, requestId: String? = this.requestId) =
        JetBrainsAccountSecureToken(token.mergedWith(newToken), requestId ?: this.requestId)
}

@Serializable
data class OAuthSecureToken(val token: OAuth2Token) : SecureAccountToken {
    override val refreshToken: String? get() = token.refreshToken
    override fun toAuthToken() = token.toAuthToken()
    fun updateFrom(newToken: OAuth2Token) = OAuthSecureToken(token.mergedWith(newToken))
}

@Serializable
data class GoogleAccountSecureToken(val token: OAuth2Token) : SecureAccountToken {
    /**
     * Uses the id token when it is present and falls back to the access token otherwise. The third
     * field of the AuthToken still stays null when there is no id token.
     */
    override val refreshToken: String? get() = token.refreshToken
    // Google APIs take the id token as the bearer credential of the user.
    override fun toAuthToken() = AuthToken("Bearer ${token.idToken ?: token.accessToken}", token.expiresAt, token.idToken)
    fun updateFrom(newToken: OAuth2Token) = GoogleAccountSecureToken(token.mergedWith(newToken))
}

/**
 * Has no refresh token (the interface default of null), and its expiry is always set.
 */
@Serializable
data class JBAIToken(val token: String, val expiresAt: Instant) : SecureAccountToken {
    override fun toAuthToken() = AuthToken("Bearer $token", expiresAt)
}

interface JetBrainsAccountProvider : AccountProvider<JetBrainsAccount> {
    val activeAccount: StateFlow<JetBrainsAccount?>
    fun initiateLogin(manual: Boolean = false): String
    fun initiateSignup(): String
    suspend fun tryHandleIDEToken(ideToken: String): Boolean
    suspend fun handleCredentials(account: JetBrainsAccount, authorization: AuthToken)
}

interface GoogleAccountProvider : AccountProvider<GoogleAccount> {
    fun initiateLogin(landingAction: AuthLandingAction? = null, onLoggedIn: suspend () -> Unit = {}): String
    fun logout()
}

interface ToolboxEnterpriseAccountProvider : AccountProvider<ToolboxEnterpriseAccount> {
    val activeAccount: StateFlow<ToolboxEnterpriseAccount?>
    fun initiateLogin(machineConfig: TbeMachineConfig): String
}

interface SpaceAccountProvider : AccountProvider<SpaceAccount>

/** All account providers, and the jetbrains:// login redirects they handle. */
interface AccountManager : ProtocolHandler {
    val providers: StateFlow<List<AccountProvider<out Account>>>
}

/**
 * Reads providers.value on every call and returns the first provider of type P. first() throws
 * NoSuchElementException when none is registered, so jba, enterprise and space throw if their
 * provider is missing.
 */
inline fun <reified P : AccountProvider<*>> AccountManager.provider(): P = providers.value.filterIsInstance<P>().first()

val AccountManager.jba: JetBrainsAccountProvider get() = provider()
val AccountManager.enterprise: ToolboxEnterpriseAccountProvider get() = provider()
val AccountManager.space: SpaceAccountProvider get() = provider()

/** The token of an account that a plugin manages through the program. */
@Serializable
data class PluginSecureToken(val token: OAuth2Token) : SecureAccountToken {
    // The "Bearer " header built by toAuthToken from the access token.
    val authorizationHeader: String get() = toAuthToken().header
    override val refreshToken: String? get() = token.refreshToken
    override fun toAuthToken() = token.toAuthToken()
    fun updateFrom(newToken: OAuth2Token) = PluginSecureToken(token.mergedWith(newToken))
}

/** An account a plugin defines, kept by the program's account machinery. */
@Serializable
data class PluginAccountWrapper<A : com.jetbrains.toolbox.api.core.auth.Account>(
    val javaPluginAccount: A,
    override val lastRefreshedAt: Instant? = null,
    override val refreshExpiresIn: Duration? = null,
) : Account() {
    /**
     * Both id and fullName come from the plugin's account, so the two always match.
     */
    override val id: String get() = javaPluginAccount.id
    // The plugin API account carries only its id, which also names it.
    override val fullName: String get() = javaPluginAccount.id
}
