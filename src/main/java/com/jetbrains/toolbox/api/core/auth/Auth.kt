package com.jetbrains.toolbox.api.core.auth

import java.net.URI
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

/** An account that a plugin signs in to. */
interface Account {
    val id: String
}

/** An account with whether its sign-in has expired. */
data class AccountWithStatus<A : Account>(val account: A, val expired: Boolean)

/** A sign-in or sign-out of one of a plugin's accounts. */
data class AuthEvent(val accountId: String, val type: Type) {
    enum class Type { LOGIN, LOGOUT }
}

/** A token as the value of an Authorization header. */
interface OAuthToken {
    val authorizationHeader: String
}

/** The network failed while a token was fetched. */
class NetworkException(cause: Throwable) : Exception(cause)

/** The account must sign in again. */
class LoginException(cause: Throwable) : Exception(cause)

/** The OAuth authorization-code request of one sign-in. */
open class AuthConfiguration(
    val authParams: Map<String, String>,
    val tokenParams: Map<String, String>,
    val authUrl: String,
    val tokenUrl: String,
    val baseUrl: String = authUrl,
    val authorization: String? = null,
    val codeChallengeParamName: String = "code_challenge",
    val codeChallengeMethod: String = "S256",
    val verifierParamName: String = "code_verifier",
)

/** What a plugin tells the program about its accounts: how to sign in, refresh, and store them. */
interface PluginAuthInterface<A : Account, LoginConfiguration> {
    fun serialize(account: A): String
    fun deserialize(string: String): A
    suspend fun createAccount(token: OAuthToken, authConfig: AuthConfiguration): A
    suspend fun updateAccount(token: OAuthToken, account: A): A
    fun createAuthConfig(loginConfiguration: LoginConfiguration): AuthConfiguration
    fun createRefreshConfig(account: A): RefreshConfiguration
}

/** A plugin's accounts, kept and refreshed by the program. */
interface PluginAuthManager<A : Account, LoginConfiguration> {
    val events: SharedFlow<AuthEvent>
    fun getAccountsWithStatus(): List<AccountWithStatus<A>>
    fun getAccountWithStatus(accountId: String): AccountWithStatus<A>?
    /** Starts a sign-in; returns the address to open in the browser. */
    fun initiateLogin(loginConfiguration: LoginConfiguration): String
    suspend fun login(config: LoginConfiguration, code: String): Boolean?
    fun logout(accountId: String)
    suspend fun getToken(accountId: String, forceRefresh: Boolean): OAuthToken?
    @Deprecated("Use canProcess")
    fun canHandle(uri: URI): Boolean
    suspend fun canProcess(uri: URI): Boolean?
    suspend fun handle(uri: URI)
}

/** The certificates that the program trusts, for a plugin's own connections. */
interface SSLSettings {
    val socketFactory: SSLSocketFactory?
    val trustManager: X509TrustManager?
    val certificatesChanged: Flow<Unit>
}
