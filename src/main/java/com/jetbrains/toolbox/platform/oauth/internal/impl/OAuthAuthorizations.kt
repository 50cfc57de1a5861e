package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.toolbox.platform.oauth.client.oAuthRefreshToken
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorization
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorizationFailure
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAccessToken
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import io.ktor.client.HttpClient
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * Function that handles refreshing all authorizations marked as in need of refresh. This looks for those authorizations that request a refresh and tries executing an OAuth token
 * refresh to get a new access token. Those that successfully refresh will have their access token updated with the new access token, those that fail to refresh are marked as failed.
 */
fun CoroutineScope.refreshTokens(httpClient: HttpClient): Job = launch {
    each(OAuthAuthorization).filter { it.refreshRequested }.launchOnEach { authorization ->
        try {
            handleRefresh(httpClient, authorization)
        } catch(e: Throwable) {
            // If the coroutine was cancelled, ensureActive rethrows here, so a cancellation is
            // neither logged nor recorded as a failed authorization.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "OAuth access token refresh failed")
            change {
                authorization.markFailed(OAuthAuthorizationFailure.ERROR)
            }
        }
    }
}

internal suspend fun handleRefresh(httpClient: HttpClient, authorization: OAuthAuthorization) {
    // This throws when no access token is stored, and the caller's catch then marks the
    // authorization ERROR.
    val accessToken = checkNotNull(authorization.accessToken).getOrThrow()
    val refreshToken = accessToken.refreshToken
    // Without a refresh token no request is made; the failure is NO_REFRESH_TOKEN rather than
    // ERROR, and nothing is logged.
    if (refreshToken == null) {
        change {
            authorization.markFailed(OAuthAuthorizationFailure.NO_REFRESH_TOKEN)
        }
        return
    }
    val clientRegistration = authorization.dynamicClient
    val serverMetadata = clientRegistration.serverMetadata
    val clientInformation = clientRegistration.awaitClientInformation()
    val newToken = httpClient.oAuthRefreshToken(serverMetadata, clientInformation, refreshToken)
    change {
        authorization.setAccessToken(newToken)
    }
}

/**
 * Determines if the given [OAuthAccessToken] using the given [issuedAt] instant and the current system time needs to be refreshed.
 *
 * @param accessToken OAuth access token to inspect
 * @param issuedAt Instant when this access token was issued
 * @return True if the given access token needs to be refreshed
 */
fun isRefreshNeeded(accessToken: OAuthAccessToken, issuedAt: Instant): Boolean {
    val accessTokenExpirationTime = accessToken.expiresIn
    // A token without expiresIn never needs a refresh.
    if (accessTokenExpirationTime != null) {
        // Refresh is due five minutes before expiry: expiresIn 3600 makes it due 55 minutes after
        // issuedAt, and expiresIn under 300 makes it due at once.
        val expirationInstant = issuedAt + accessTokenExpirationTime.seconds - 5.minutes
        return expirationInstant <= Clock.System.now()
    } else return false
}
