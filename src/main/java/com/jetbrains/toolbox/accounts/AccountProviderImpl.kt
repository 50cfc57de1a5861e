/*
 * Manages the accounts of one sign-in provider: it keeps the account list and any pending OAuth2
 * login in state flows, and attaches authorization headers to outgoing HTTP requests. A login
 * starts in initiateLogin, which publishes a client for fifteen minutes; a redirect or code then
 * goes through handle to exchange it for a token, and subclasses turn that token into an account
 * via add. The interceptor looks up the matching account's header through the auth manager,
 * retries once after a 401 with a refreshed header, and marks the account expired when no header
 * can be had. Sign-in, sign-out and rejection are reported on authEvent, always from a launched
 * coroutine.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.toOAuthResponse
import com.jetbrains.toolbox.common.coroutines.flow.getAndUpdateInPlace
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.BlockingCalls
import com.jetbrains.toolbox.network.ContinueProcessing
import com.jetbrains.toolbox.network.InterruptFurtherProcessing
import com.jetbrains.toolbox.network.UnauthorizedResponseAuthInterceptorCustomizer

import java.io.IOException
import java.net.URI

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.Protocol
import okhttp3.ResponseBody.Companion.toResponseBody

import org.tinylog.kotlin.Logger

abstract class AccountProviderImpl<A : Account, SAT : SecureAccountToken>(
    override val id: String,
    override val displayName: String,
    private val urlHost: String,
    private val urlPrefix: String,
    protected val downloadManager: BasicDownloadManager,
    val clock: Clock,
    private val clientProvider: ClientProvider,
    authManager: AuthManager<A, in SAT>,
    val coroutineScope: CoroutineScope,
    protected val unauthorizedResponseAuthInterceptorCustomizer: UnauthorizedResponseAuthInterceptorCustomizer? = null
) : AccountProvider<A> {
    /**
     * The cast types the manager exactly with SAT, so add can store a SAT token and the other
     * calls use the same manager.
     */
    val authManager = authManager as AuthManager<A, SAT>

    /**
     * Holds the client of the login in progress, or null when none is pending; authState exposes
     * only its base URL.
     */
    private val _authClient = MutableStateFlow<OAuth2Client?>(null)
    override val authState: StateFlow<String?> = _authClient.mapState { it?.baseUrl }

    private val _accounts = MutableStateFlow<List<A>>(emptyList())
    override val accounts: StateFlow<List<A>> = _accounts.asStateFlow()

    /**
     * Has no replay or buffer, so emit suspends until current collectors take the event and drops
     * it when none are subscribed; every emit here runs in a launched coroutine so callers never
     * wait on collectors.
     */
    val _authEvent = MutableSharedFlow<AuthEvent>()
    override val authEvent: SharedFlow<AuthEvent> = _authEvent.asSharedFlow()

    /**
     * How long a started login stays open before initiateLogin's timer clears its client.
     */
    private val LOGIN_ATTEMPT_TTL = 15.toDuration(DurationUnit.MINUTES)

    /**
     * Callers in this class pass clock.now() and Duration.ZERO when authorization can no longer be
     * obtained for the account.
     */
    protected abstract fun updateAccountTimestamp(account: A, updated: Instant?, lastSynced: Duration?): A

    /**
     * Returning null makes the refresh collector in init leave the stored account unchanged.
     */
    protected open suspend fun updateAccountFromAuth(account: A, auth: String): A? = account

    /**
     * Used by tryLoadAccounts to keep only accounts that belong to this provider.
     */
    protected abstract fun tryCast(account: Account): A?

    protected abstract suspend fun handle(token: OAuth2Token, authConfiguration: AuthConfiguration)

    /**
     * Runs for the provider's whole life; refresh data for an account no longer in the list is
     * ignored.
     */
    init {
        coroutineScope.launch {
            // Keep stored accounts in sync with refreshed authorization data
            authManager.refreshFlow.collect { (accountId, auth) ->
                val account = getAccount(accountId) ?: return@collect
                val updated = updateAccountFromAuth(account, auth) ?: return@collect
                updateAccount(accountId) { updated }
            }
        }
    }

    /**
     * A null result means the request is not for this provider and passes through untouched.
     */
    protected abstract fun getAccountToInterceptUri(uri: URI): A?

    private fun unauthorizedResponse(request: okhttp3.Request, message: String): okhttp3.Response {
        // Built locally and never sent: an empty-bodied, uncacheable 401 tied to the given
        // request.
        return okhttp3.Response.Builder()
            .code(401)
            .message(message)
            .protocol(Protocol.HTTP_1_1)
            .header("Content-Length", "0")
            .header("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate")
            .request(request)
            .body(ByteArray(0).toResponseBody())
            .build()
    }

    private fun expire(account: A) {
        // Accounts already expired are left as they are, so the timestamp of the first expiry is
        // kept.
        updateAccount(account.id) { maybeAccount -> maybeAccount?.let { if (!it.expired) updateAccountTimestamp(it, clock.now(), Duration.ZERO) else it } }
    }

    override val interceptor: AuthInterceptor = AuthInterceptor { chain ->
            val originalRequest = chain.request()

            // The marker decides what happens when no header can be had: true yields a local 401,
            // otherwise the request goes on without authorization.
            val requireAuthHeader = originalRequest.header("X-Toolbox-Authorization-Required") == "true"
            // A caller-supplied Authorization header wins; such requests are never touched.
            if (originalRequest.header("Authorization") != null) {
                return@AuthInterceptor chain.proceed(originalRequest)
            }

            fun logAndProceedWithoutAuth(request: okhttp3.Request, message: String): okhttp3.Response {
                Logger.warn(message)
                return if (requireAuthHeader) {
                    unauthorizedResponse(request, message)
                } else {
                    chain.proceed(request)
                }
            }

            val uri = originalRequest.url.toUri()
            val account = getAccountToInterceptUri(uri) ?: return@AuthInterceptor chain.proceed(originalRequest)

            Logger.trace { "Intercepting request to '$uri' using account ${account.id}" }

            val requestToProcess = if (requireAuthHeader) {
                // Strip the internal marker header before sending the request on
                originalRequest.newBuilder().removeHeader("X-Toolbox-Authorization-Required").build()
            } else {
                originalRequest
            }
            // Expired accounts skip the lookup entirely; runBlocking is needed because the
            // interceptor is synchronous.
            when (val authHeader = if (account.expired)
                LookupResult.NotFound("account expired")
            else
                runBlocking { authManager.get(account) }) {
                is LookupResult.Found -> {
                    val requestWithAuth = requestToProcess.newBuilder()
                        .header("Authorization", authHeader.value.header)
                        .build()
                    val originalResponse = chain.proceed(requestWithAuth)
                    if (originalResponse.code == 401) {
                        // The first 401 response is closed, once any customizer has read it,
                        // before the request goes through the same chain again, so its body is
                        // released.
                        if (unauthorizedResponseAuthInterceptorCustomizer == null) originalResponse.close()
                        // The customizer sees the original request, still carrying the marker
                        // header and no Authorization.
                        unauthorizedResponseAuthInterceptorCustomizer?.let { customizer ->
                            when (val customizationResult = try {
                                runBlocking(BlockingCalls) { customizer.customize(originalResponse, originalRequest) }
                            } finally {
                                originalResponse.close()
                            }) {
                                is ContinueProcessing -> {
                                    // Go on with refreshing the authorization below
                                }

                                is InterruptFurtherProcessing -> {
                                    // The customizer's own request is sent instead of the
                                    // refresh-and-retry below.
                                    return@AuthInterceptor chain.proceed(customizationResult.request)
                                }
                            }
                        }
                        // The token may have expired meanwhile: refresh it and send the request again.
                        when (val result = runBlocking(BlockingCalls) { authManager.refreshAndGet(account, authHeader.value) }) {
                            is LookupResult.Found -> {
                                // requestToProcess has no Authorization header, so addHeader here
                                // sets exactly one.
                                val responseAfterRefresh = chain.proceed(
                                    requestToProcess.newBuilder()
                                        .addHeader("Authorization", result.value.header)
                                        .build()
                                )
                                // The retry's response is returned even if it is another 401, but
                                // the account is expired so later requests skip the lookup.
                                return@AuthInterceptor responseAfterRefresh.also {
                                    if (it.code == 401) {
                                        Logger.error("Request to '$uri' failed with 401 after refreshing the authorization header; expiring the session")
                                        expire(account)
                                    }
                                }
                            }
                            is LookupResult.NotFound -> {
                                val message = "Couldn't refresh authorization header: ${result.message}"
                                Logger.error(message)
                                expire(account)
                                // Built on requestWithAuth, so the returned 401 reports the
                                // request that carried the stale header.
                                return@AuthInterceptor unauthorizedResponse(requestWithAuth, message)
                            }
                            is LookupResult.Unavailable ->
                                throw IOException("couldn't get authorization header due to network issues: ${result.message}")
                        }
                    }
                    return@AuthInterceptor originalResponse
                }
                is LookupResult.NotFound -> {
                    // Unlike Unavailable below, NotFound expires the account, because a network
                    // issue doesn't prove the session is gone.
                    expire(account)
                    return@AuthInterceptor logAndProceedWithoutAuth(requestToProcess, "Couldn't get authorization header: ${authHeader.message}")
                }
                is LookupResult.Unavailable -> {
                    logAndProceedWithoutAuth(requestToProcess, "Couldn't get authorization header due to network issues: ${authHeader.message}")
                }
            }
        }

    override fun getAccount(id: String): A? = super.getAccount(id)

    /**
     * Cancellation is rethrown so it isn't treated as a refused code; any other failure ends the
     * pending login and emits Rejected.
     */
    private suspend fun OAuth2Client.handleWithClient(response: OAuth2Response, provider: AccountProviderImpl<A, SAT>): Boolean {
        val token = try {
            requestToken(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The server refused the code or could not be reached: the attempt ends and the user is told.
            Logger.warn(e) { "Signing in to $displayName failed" }
            cancelLogin()
            coroutineScope.launch { _authEvent.emit(AuthEvent.Rejected(this@AccountProviderImpl, e.message ?: e.toString())) }
            return false
        } ?: return false
        // Passes the configuration the client was created with, so the subclass knows which login
        // produced the token.
        provider.handle(token, authConfiguration)
        return true
    }

    private suspend fun A?.logoutCoroutine() {
        if (this != null) _authEvent.emit(AuthEvent.LoggedOut(this@AccountProviderImpl, this))
    }

    /**
     * The block receives the account with the matching id, or null; logout passes the result on as
     * the account to report in LoggedOut.
     */
    fun updateAccount(id: String, block: (A?) -> A?): A? {
        return _accounts.getAndUpdateInPlace(block) { it.id == id }
    }

    suspend fun add(account: A, token: SAT, authConfiguration: AuthConfiguration) {
        // The token is stored before the account is published, so once it shows up in accounts the
        // interceptor can already find its header.
        authManager.store(account.id, token)
        updateAccount(account.id) { account }
        coroutineScope.launch { _authEvent.emit(AuthEvent.LoggedIn(this@AccountProviderImpl, account, authConfiguration)) }
    }

    /**
     * A response is handled only while a login is pending, inside a session from the download
     * manager.
     */
    suspend fun handle(response: OAuth2Response): Boolean =
        _authClient.value?.let { client ->
            withContext(downloadManager.createSession()) { client.handleWithClient(response, this@AccountProviderImpl) }
        } ?: run {
            Logger.warn("Client doesn't exist, but got response, for provider $displayName")
            false
        }

    /**
     * Unless forceRefresh is set, a cached header is reused while still valid: with expiresAt
     * 10:00, a call at 10:05 refreshes, one at 10:00 exactly does not, and a null expiresAt never
     * triggers a refresh.
     */
    override suspend fun getAuth(id: String, forceRefresh: Boolean): AuthToken {
        val account = getAccount(id) ?: throw LoginRequiredException("No such account: $id")
        if (account.expired) {
            throw LoginRequiredException("Session has expired for account: $id")
        }
        val authResponse =
            if (forceRefresh) {
                authManager.refreshAndGet(account)
            } else {
                val authHeaderResponse = authManager.get(account)
                if (authHeaderResponse !is LookupResult.Found) {
                    authHeaderResponse
                } else {
                    val expiresAt = authHeaderResponse.value.expiresAt
                    if (expiresAt == null || expiresAt >= clock.now())
                        authHeaderResponse
                    else
                        authManager.refreshAndGet(account)
                }
            }
        when (authResponse) {
            is LookupResult.Found -> return authResponse.value
            is LookupResult.NotFound -> {
                // Account is no longer valid
                updateAccount(id) { it?.let { updateAccountTimestamp(it, clock.now(), Duration.ZERO) } }
                throw LoginRequiredException(authResponse.message)
            }
            is LookupResult.Unavailable -> throw NetworkConnectivityException(authResponse.message)
        }
    }

    protected fun initiateLogin(authConfiguration: AuthConfiguration): String {
        val client = clientProvider.createClient(authConfiguration)
        // Each call replaces any pending client, so only the latest login can complete.
        return client.authUrl.also { _ ->
            _authClient.value = client
            coroutineScope.launch {
                delay(LOGIN_ATTEMPT_TTL)
                // compareAndSet makes an old timer harmless: login A at 0 minutes, login B at 5,
                // A's timer at 15 finds B and leaves it.
                _authClient.compareAndSet(client, null)
            }
        }
    }

    override fun cancelLogin() {
        _authClient.value = null
    }

    override suspend fun logout(id: String) {
        // The account leaves the list before its token is removed; LoggedOut is emitted only if an
        // account was actually there.
        val account = updateAccount(id) { null }
        authManager.remove(id)

        coroutineScope.launch { account.logoutCoroutine() }
    }

    /**
     * Matches when the host equals urlHost and the path begins with a slash and urlPrefix, e.g.
     * prefix "auth" accepts "/auth/callback".
     */
    override suspend fun canHandle(uri: URI): Boolean = uri.host == this.urlHost && uri.path.startsWith("/${this.urlPrefix}")

    override suspend fun handle(uri: URI) {
        handle(uri.toOAuthResponse())
    }

    suspend fun login(authConfiguration: AuthConfiguration, code: String) =
        handle(OAuth2Response(initiateLogin(authConfiguration).toUriOrNull()?.parseQuery()?.get("state"), code, redirectUri = authConfiguration.redirectUrl))

    override fun tryLoadAccounts(accounts: List<Account>) {
        // Accounts of other types are skipped; each kept one replaces any entry with the same id.
        accounts.mapNotNull { tryCast(it) }.forEach { updateAccount(it.id) { _ -> it } }
    }
}

/**
 * Each value becomes a JSON string primitive; an empty map gives an empty object.
 */
internal fun Map<String, String>.toJsonObject(): JsonObject =
    this.entries.map { entry ->
        entry.key to JsonPrimitive(entry.value)
    }.toMap().let {
        JsonObject(it)
    }
