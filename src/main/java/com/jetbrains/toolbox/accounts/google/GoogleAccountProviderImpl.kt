package com.jetbrains.toolbox.accounts.google

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthLandingAction
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.GoogleAccount
import com.jetbrains.toolbox.accounts.GoogleAccountProvider
import com.jetbrains.toolbox.accounts.GoogleAccountSecureToken
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.network.BasicDownloadManager

import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.get
import io.ktor.server.routing.routing

import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.atomic.AtomicReference

import kotlin.io.encoding.Base64
import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration

import org.tinylog.kotlin.Logger

class GoogleAccountProviderImpl(
    clientProvider: ClientProvider,
    downloadManager: BasicDownloadManager,
    clock: Clock,
    authManager: AuthManager<GoogleAccount, GoogleAccountSecureToken>,
    coroutineScope: CoroutineScope,
    private val jbaProvider: JetBrainsAccountProvider,
    private val urlHandler: UrlHandler,
) : AccountProviderImpl<GoogleAccount, GoogleAccountSecureToken>(
    id = "Google",
    displayName = "Google",
    urlHost = "toolbox",
    urlPrefix = "google",
    downloadManager = downloadManager,
    clock = clock,
    clientProvider = clientProvider,
    authManager = authManager,
    coroutineScope = coroutineScope
), GoogleAccountProvider {
    /**
     * Holds the scope that owns the current attempt's loopback server, or null when no attempt is
     * running; getAndSet swaps it atomically, so only one attempt's scope stays tracked.
     */
    private val loginAttemptScope = AtomicReference<CoroutineScope?>(null)

    override fun initiateLogin(landingAction: AuthLandingAction?, onLoggedIn: suspend () -> Unit): String {
        // using a loopback address instead of custom scheme for the redirect uri
        val localhost = "127.0.0.1"
        // Binding port 0 makes the OS choose a free port; the socket is closed at once so the
        // embedded server can bind that same port.
        val port = ServerSocket(0).use { it.localPort }
        // The SupervisorJob is a child of the provider scope's job, so cancelling the provider
        // scope also stops the server, while a failing child coroutine does not cancel its
        // siblings.
        val scope = CoroutineScope(SupervisorJob(coroutineScope.coroutineContext.job) + CoroutineName("Google local oauth server") + Dispatchers.IO)
        loginAttemptScope.getAndSet(scope)?.cancel() // cancel the previous login attempt
        val server = scope.embeddedServer(
            CIO,
            port = port,
            host = localhost
        ) {
            // The root path gets the redirect and passes onLoggedIn on; every other path goes to
            // the fallback handler.
            routing {
                get("/") { initiateLoginRoot(this@GoogleAccountProviderImpl, onLoggedIn) }
                get("/...") { initiateLoginFallback() }
            }
        }
        server.start()
        // Monitoring runs in the attempt scope, so it stops when that scope is cancelled.
        scope.launch { monitorEngine(server) }


        val redirectUri = "http://$localhost:$port"
        Logger.info("Initiating Google login with loopback redirect to $redirectUri")

        // The pairing value is the active JetBrains account's email, or null when none is signed
        // in; a null landing action becomes NONE.
        val config = GoogleAuthConfiguration.create(
            redirectUri = redirectUri,
            jbaPairingToken = jbaProvider.activeAccount.value?.email, // only set if there is an active JetBrains account
            landingAction = landingAction ?: AuthLandingAction.NONE
        )
        // The base class builds the authorization URL; it is opened through the URL handler and
        // also returned to the caller.
        val url = initiateLogin(config)
        urlHandler.openUrl(url)

        return url
    }

    override fun logout() {
        // Runs asynchronously, so this returns before any account is removed; it logs out each
        // account in the current accounts.value list.
        coroutineScope.launch {
            accounts.value.forEach { logout(it.id) }
        }
    }

    override fun cancelLogin() {
        super.cancelLogin()
        // Clears the slot first, so a later call finds no scope, then runs cancelLoginAttempt
        // inside the old scope itself.
        loginAttemptScope.getAndSet(null)?.let { oldScope ->
            oldScope.launch { cancelLoginAttempt(oldScope) }
        }
    }

    /**
     * A null lastRefreshedAt keeps the old value, but refreshExpiresIn is always replaced, even
     * with null; e.g. (null, null) keeps the timestamp and clears the expiry.
     */
    override fun updateAccountTimestamp(
        account: GoogleAccount,
        lastRefreshedAt: Instant?,
        refreshExpiresIn: Duration?
    ) = account.copy(
        lastRefreshedAt = lastRefreshedAt ?: account.lastRefreshedAt,
        refreshExpiresIn = refreshExpiresIn
    )


    /**
     * Only URIs whose host is exactly "ci.example" get an account, the first stored one, or null
     * if there are none; all other hosts get null.
     */
    override fun getAccountToInterceptUri(uri: URI): GoogleAccount? {
        return if (uri.host == "ci.example") {
            accounts.value.firstOrNull()
                .also {
                    Logger.info("Providing google account to $uri: ${it?.email ?: it?.id}")
                }
        } else null
    }

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val secureToken = GoogleAccountSecureToken(token)
        // Destructuring follows the component order of GoogleAccountIdTokenBody: id, then name,
        // then email.
        val (id, name, email) = extractUserInfoFromIdToken(token.idToken)
        // The check runs before add, so a rejected account is never stored, and the exception
        // propagates to the caller.
        if (!email.endsWith("@corp.example")) {
            throw IllegalArgumentException("only @corp.example emails are allowed")
        }
        val accountObj = GoogleAccount(
            id = id,
            fullName = name,
            email = email,
            lastRefreshedAt = clock.now(),
            refreshExpiresIn = token.refreshExpiresIn
        )
        add(accountObj, secureToken, authConfig)
        // Ends the login attempt, which includes clearing loginAttemptScope, only after the
        // account has been added.
        cancelLogin()

        Logger.info("Successfully logged in to Google as ${accountObj.fullName} (${accountObj.email}/${accountObj.id})")
    }

    override fun tryCast(account: Account): GoogleAccount? {
        return account as? GoogleAccount
    }

    /**
     * The auth string is ignored and the account is returned unchanged.
     */
    override suspend fun updateAccountFromAuth(
        account: GoogleAccount,
        auth: String
    ): GoogleAccount {
        // user information is retrieved from the decoded JWT id token
        return account
    }


    /**
     * A JWT is header.payload.signature, and a base64url JSON header starts with "ey"; the payload
     * segment is decoded with padding optional and parsed as JSON.
     */
    private fun extractUserInfoFromIdToken(idToken: String?): GoogleAccountIdTokenBody {
        if(idToken == null || !idToken.startsWith("ey")) {
            throw IllegalArgumentException("Invalid id_token or null")
        }
        // Fewer than two parts throws IllegalStateException from check, unlike the
        // IllegalArgumentException above.
        val body = idToken.split('.').let { tokenParts ->
            check(tokenParts.size >= 2) {
                "Invalid id_token parts size"
            }
            tokenParts[1]
        }

        return jsonx.decodeFromString(
            GoogleAccountIdTokenBody.serializer(),
            Base64.UrlSafe.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL).decode(body).toString(Charsets.UTF_8)
        )
    }

}
