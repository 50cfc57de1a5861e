/*
 * Subclasses supply the request settings for an account and the way a fresh OAuth2Token is merged
 * into the stored token. refresh builds a POST from those settings, sends it through
 * downloadManager and turns the status code or the network failure into a LookupResult.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.RefreshConfigurationImpl
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger
import java.io.IOException

/**
 * Refreshes OAuth tokens with the refresh_token grant. A 400 or 401 answer means the grant is gone (NotFound: a new
 * login is needed); a network failure leaves the token as it is (Unavailable).
 */
abstract class OAuthTokenRefresherImpl<A : Account, SAT : SecureAccountToken>(
    private val requestName: String,
    private val downloadManager: BasicDownloadManager,
    private val clock: Clock,
) : TokenRefresher<A, SAT> {

    protected abstract fun createRefreshConfiguration(account: A): RefreshConfiguration

    protected abstract fun updateToken(previousToken: SAT, newToken: OAuth2Token, requestId: String?): SAT

    override suspend fun refresh(account: A, previousToken: SAT): LookupResult<SAT> {
        val config = createRefreshConfiguration(account)
        val refreshToken = previousToken.refreshToken
        // The check stops here unless the config is a RefreshConfigurationImpl with
        // refreshTokenRequired set to false. A config of any other type counts as requiring a
        // refresh token. Without one, the request goes out with no refresh_token.
        if (refreshToken == null && (config as? RefreshConfigurationImpl)?.refreshTokenRequired != false) {
            return LookupResult.NotFound("$requestName: no refresh token")
        }
        // refresh_token is appended last, so it replaces any config entry of the same name.
        val parameters = config.parameters + listOfNotNull(refreshToken?.let { "refresh_token" to it })
        val body = when (config.contentType) {
            ContentType.FORM_URL_ENCODED -> FormBody.Builder().apply { parameters.forEach { (k, v) -> add(k, v) } }.build()
            // In the JSON body every parameter becomes a string value.
            ContentType.JSON -> JsonObject(parameters.mapValues { JsonPrimitive(it.value) }).toString()
                .toRequestBody(config.contentType.mimeType.toMediaType())
        }
        val request = Request.Builder().url(config.refreshUrl).post(body).apply {
            config.authorization?.let { header("Authorization", it) }
        }.build()
        return try {
            val (code, text) = withContext(Dispatchers.IO) {
                // The body is read inside use, so the response is closed on every path; a missing
                // body reads as an empty string.
                downloadManager.execute(request).use { it.code to it.body?.string().orEmpty() }
            }
            when {
                // For example, 401 gives NotFound, while 503 or a 302 gives Unavailable.
                code == 400 || code == 401 -> LookupResult.NotFound("$requestName: refresh refused with $code")
                code !in 200..299 -> LookupResult.Unavailable("$requestName: refresh failed with $code")
                else -> {
                    val token = jsonx.decodeFromString(OAuth2Token.serializer(), text)
                    // expires_in of 3600 seconds, read at 10:00, gives an expiresAt of 11:00;
                    // without expires_in, expiresAt stays null.
                    val dated = token.copy(expiresAt = token.expiresIn?.let { clock.now() + it })
                    LookupResult.Found(updateToken(previousToken, dated, null))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            Logger.warn(e) { "$requestName: token refresh failed" }
            // On a network failure, the stored token is not replaced; the caller only gets
            // Unavailable.
            LookupResult.Unavailable(e.message ?: "network error")
        }
    }
}
