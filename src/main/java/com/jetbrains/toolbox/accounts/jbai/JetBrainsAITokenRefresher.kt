/*
 * Obtains and renews JetBrains AI access tokens for an account through an AI gateway whose URL is
 * read from current settings. Login exchanges the account's JetBrains Account ID token and license
 * ID for a JWT. Refresh sends the previous token as auth data and falls back to login when that
 * token is blank or the refresh returns nothing. Both run their gateway calls through one wrapper
 * that turns an HTTP 451 response into a snackbar and a NotFound result instead of an exception.
 */
package com.jetbrains.toolbox.accounts.jbai

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.api.gateway.client.api.AuthAPIClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.utils.jwt.JWTToken
import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.JBAIAccount
import com.jetbrains.toolbox.accounts.JBAIAccountProvider
import com.jetbrains.toolbox.accounts.JBAIToken
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.oauth.TokenRefresher
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.datetime.Instant

class JetBrainsAITokenRefresher(
    val provider: JetBrainsAccountProvider,
    private val snackbarManager: SnackbarManager,
    private val settingsManager: SettingsManager,
) : JBAIAccountProvider, TokenRefresher<JBAIAccount, JBAIToken> {
    override suspend fun login(account: JBAIAccount): LookupResult<JBAIToken> {
        // A new client is built on each call, so a changed gateway URL in settings applies to the
        // next login.
        val client = SuspendableAPIGatewayClient(
            serverUrl = settingsManager.settings.value.internal.aiGatewayUrl,
            client = SuspendableHTTPClient.WithV5(GrazieKtorHTTPClient.Client.default),
        )
        return handleConnectionFailureDueToLegalReasons {
            val auth = client.auth()
            val jwtToken = provider.getAuth(account.jba.id).idToken
            val jwtResponse = auth.getAccessV2(jwtToken!!, account.licenseId)
            jwtResponse.token.toJBAIToken()
        }
    }

    private fun String.toJBAIToken(): LookupResult<JBAIToken> {
        // The string is kept as the token itself, and its expiration claim is converted through
        // milliseconds into a kotlinx Instant.
        val token = JWTToken(this)
        return LookupResult.Found(
            JBAIToken(
                this,
                Instant.fromEpochMilliseconds(token.expiration.millis),
            )
        )
    }

    override suspend fun refresh(
        account: JBAIAccount,
        previousToken: JBAIToken,
    ): LookupResult<JBAIToken> {
        // A blank token cannot authenticate a refresh, so a full login is done instead.
        if (previousToken.token.isBlank()) {
            return login(account)
        }
        // The previous token goes in as auth data, so the refresh request is authenticated with
        // it.
        val client = SuspendableAPIGatewayClient(
            serverUrl = settingsManager.settings.value.internal.aiGatewayUrl,
            client = SuspendableHTTPClient.WithV5(
                GrazieKtorHTTPClient.Client.default,
                AuthData(previousToken.token)
            ),

            )
        return handleConnectionFailureDueToLegalReasons {
            val auth: AuthAPIClient = client.auth()
            val jwtResponse: String? = auth.refresh()
            // A null refresh result falls back to a full login, which has its own 451 handling.
            jwtResponse?.toJBAIToken() ?: login(account)
        }
    }

    /**
     * Only an HTTPStatusException with status 451 is caught. Any other status or exception
     * propagates unchanged to the caller.
     */
    private suspend fun <T> handleConnectionFailureDueToLegalReasons(block: suspend () -> LookupResult<T>): LookupResult<T> {
        return try {
            block()
        } catch (e: HTTPStatusException) {
            // 451: Unavailable For Legal Reasons
            if (e.status == 451) {
                snackbarManager.serviceUnavailableDueToLegalReason(serviceName = "JetBrainsAI")
                LookupResult.NotFound("API unavailable due to legal reasons")
            } else throw e
        }
    }
}
