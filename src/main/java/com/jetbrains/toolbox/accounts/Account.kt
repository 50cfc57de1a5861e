package com.jetbrains.toolbox.accounts

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlin.time.Duration

/**
 * A signed-in account of one provider. Subclasses are serialized polymorphically into the accounts file.
 */
@Serializable
abstract class Account {
    abstract val id: String
    abstract val fullName: String
    abstract val lastRefreshedAt: Instant?
    abstract val refreshExpiresIn: Duration?

    /**
     * A zero refresh lifetime marks a session the server refused; otherwise the session expires once the refresh
     * lifetime has passed since the last refresh.
     */
    val expired: Boolean
        get() {
            val expiresIn = refreshExpiresIn ?: return false
            if (expiresIn <= Duration.ZERO) return true
            val refreshedAt = lastRefreshedAt ?: return false
            return refreshedAt + expiresIn < Clock.System.now()
        }
}

/** The authorization header of an account and when it stops being valid. */
@Serializable
data class AuthToken(val header: String, val expiresAt: Instant?, val idToken: String? = null) {
    /** The token of a bearer [header]; null for another scheme. */
    val accessToken: String? get() = header.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
}

/** A token as it is kept in the keychain. */
interface SecureAccountToken {
    val refreshToken: String? get() = null
    fun toAuthToken(): AuthToken
    /** What a refresh hands the account's provider: the authorization header, unless the provider reads the account from another part. */
    fun refreshedAuth(): String = toAuthToken().header
}

interface AccountProvider<A : Account> : ProtocolHandler {
    val id: String
    val displayName: String
    /** The base URL of the login in progress, or null. */
    val authState: StateFlow<String?>
    val accounts: StateFlow<List<A>>
    val authEvent: SharedFlow<AuthEvent>
    val interceptor: AuthInterceptor

    fun getAccount(id: String): A? = accounts.value.find { it.id == id }
    suspend fun getAuth(id: String, forceRefresh: Boolean = false): AuthToken
    fun cancelLogin()
    suspend fun logout(id: String)
    fun tryLoadAccounts(accounts: List<Account>)
}

sealed class AuthEvent {
    abstract val provider: AccountProvider<*>

    class LoggedIn(override val provider: AccountProvider<*>, val account: Account, val authConfiguration: AuthConfiguration) : AuthEvent() {
        /** True when the browser redirect completed the login, without a code typed in by hand. */
        val automatically: Boolean get() = !authConfiguration.manual
    }
    class LoggedOut(override val provider: AccountProvider<*>, val account: Account) : AuthEvent()
    class Rejected(override val provider: AccountProvider<*>, val message: String) : AuthEvent()
    class MalformedToken(override val provider: AccountProvider<*>) : AuthEvent()
    class ExtraAccountsRemoved(override val provider: AccountProvider<*>, val keptAccount: Account) : AuthEvent()
}

enum class AuthLandingAction { NONE, SHOW }

class LoginRequiredException(message: String) : Exception(message)

class NetworkConnectivityException(message: String) : Exception(message)

/**
 * One login attempt: the parameters of the authorization and token requests and where they go. The PKCE
 * challenge and verifier travel under the given parameter names.
 */
open class AuthConfiguration(
    val authParams: Map<String, String>,
    val tokenParams: Map<String, String>,
    val authUrl: String,
    val redirectUrl: String,
    val tokenUrl: String,
    val baseUrl: String = authUrl,
    /** A fixed Authorization header of the token request, for clients with a secret. */
    val authorization: String? = null,
    val codeChallengeParamName: String = "code_challenge",
    val codeChallengeMethod: String = "S256",
    val verifierParamName: String = "code_verifier",
    val manual: Boolean = false,
    val requestId: String? = null,
)

/** Keeps the tokens of a provider's accounts and hands out their authorization headers. */
interface AuthManager<A : Account, SAT : SecureAccountToken> {
    /** (account id, the new token's [SecureAccountToken.refreshedAuth]) after each refresh. */
    val refreshFlow: SharedFlow<Pair<String, String>>
    suspend operator fun get(account: A): LookupResult<AuthToken>
    suspend fun refreshAndGet(account: A, previous: AuthToken? = null): LookupResult<AuthToken>
    suspend fun store(accountId: String, token: SAT)
    suspend fun cache(accountId: String, authorization: AuthToken)
    suspend fun remove(accountId: String)
}
