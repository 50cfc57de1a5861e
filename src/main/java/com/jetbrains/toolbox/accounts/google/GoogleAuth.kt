// Stand-in addresses: the Google sign-in service is not rebuilt, so its hosts and client id below are placeholders.
package com.jetbrains.toolbox.accounts.google

import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthLandingAction
import com.jetbrains.toolbox.accounts.GoogleAccount
import com.jetbrains.toolbox.accounts.GoogleAccountSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfigurationImpl
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.network.BasicDownloadManager
import io.ktor.http.ContentType as HttpContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

/** One Google login through the browser, answered on a loopback redirect; [landingAction] says what the browser shows after it. */
class GoogleAuthConfiguration private constructor(
    redirectUri: String,
    authParams: Map<String, String>,
    val landingAction: AuthLandingAction,
) : AuthConfiguration(
    authParams = authParams,
    tokenParams = mapOf("grant_type" to "authorization_code", "client_id" to CLIENT_ID),
    authUrl = AUTH_URL,
    redirectUrl = redirectUri,
    tokenUrl = TOKEN_URL,
) {
    companion object {
        const val AUTH_URL = "https://accounts.google.example/o/oauth2/v2/auth"
        const val TOKEN_URL = "https://oauth2.google.example/token"
        const val CLIENT_ID = "toolbox-desktop"

        /** [jbaPairingToken], when set, is offered to the sign-in page as the account to use. */
        fun create(redirectUri: String, jbaPairingToken: String?, landingAction: AuthLandingAction) = GoogleAuthConfiguration(
            redirectUri,
            mapOf("client_id" to CLIENT_ID, "response_type" to "code", "scope" to "openid%20email%20profile", "access_type" to "offline") +
                listOfNotNull(jbaPairingToken?.let { "login_hint" to it }),
            landingAction,
        )
    }
}

/** The claims read from a Google id token. */
@Serializable
data class GoogleAccountIdTokenBody(
    @SerialName("sub") val id: String,
    val name: String = "",
    val email: String = "",
)

/** Refreshes a Google token with the refresh_token grant at the token endpoint. */
class GoogleTokenRefresher(downloadManager: BasicDownloadManager, clock: Clock) :
    OAuthTokenRefresherImpl<GoogleAccount, GoogleAccountSecureToken>("Google", downloadManager, clock) {
    override fun createRefreshConfiguration(account: GoogleAccount): RefreshConfiguration = RefreshConfigurationImpl(
        GoogleAuthConfiguration.TOKEN_URL,
        mapOf("grant_type" to "refresh_token", "client_id" to GoogleAuthConfiguration.CLIENT_ID),
        null,
        ContentType.FORM_URL_ENCODED,
        true,
    )

    override fun updateToken(previousToken: GoogleAccountSecureToken, newToken: OAuth2Token, requestId: String?) =
        previousToken.updateFrom(newToken)
}

/** The browser's redirect back from the sign-in page: exchanges the code, then says how it went. */
internal suspend fun RoutingContext.initiateLoginRoot(provider: GoogleAccountProviderImpl, onLoggedIn: suspend () -> Unit) {
    val parameters = call.request.queryParameters
    val code = parameters["code"]
    if (code == null) {
        call.respondText("Login failed: ${parameters["error"] ?: "no authorization code"}", status = HttpStatusCode.BadRequest)
        return
    }
    val loggedIn = runCatching { provider.handle(OAuth2Response(parameters["state"], code)) }
        .onFailure {
            if (it is CancellationException) throw it
            Logger.warn(it) { "Signing in to Google failed" }
        }
        .getOrDefault(false)
    if (loggedIn) onLoggedIn()
    call.respondText(
        if (loggedIn) "You are logged in. You can close this page and return to the program." else "Login failed. Please try again from the program.",
        HttpContentType.Text.Plain,
        if (loggedIn) HttpStatusCode.OK else HttpStatusCode.Unauthorized,
    )
}

/** Any other path of the loopback server. */
internal suspend fun RoutingContext.initiateLoginFallback() = call.respond(HttpStatusCode.NotFound)

/** Keeps the loopback server up while its attempt lasts and stops it once the attempt is cancelled. */
internal suspend fun monitorEngine(server: EmbeddedServer<*, *>) {
    try {
        awaitCancellation()
    } finally {
        server.stop(100, 1000)
    }
}

/** Ends an attempt shortly after it finished, so the redirect page is still delivered. */
internal suspend fun cancelLoginAttempt(scope: CoroutineScope) {
    delay(1.seconds)
    scope.cancel()
}
