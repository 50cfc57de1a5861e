/*
 * Runs one authorization code login with PKCE. authUrl is built once, at construction, from the
 * configuration and the securityCodeProvider. requestToken then checks that a redirect belongs to
 * this attempt, posts the code and the verifier to the token endpoint, and dates the token it gets
 * back. Both steps must use the same securityCodeProvider, because the token request's verifier
 * has to match the challenge that was in the browser URL.
 */
package com.jetbrains.toolbox.accounts.oauth.client

import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.tinylog.kotlin.Logger
import java.io.IOException

/**
 * The authorization code flow with PKCE for one [AuthConfiguration]: the browser URL carries the state and the
 * S256 challenge, and the token request carries the code and the verifier.
 */
class OAuth2ClientImpl(
    override val authConfiguration: AuthConfiguration,
    private val securityCodeProvider: SecurityCodeProvider,
    private val downloadManager: BasicDownloadManager,
) : OAuth2Client {
    override val baseUrl: String = authConfiguration.baseUrl

    /**
     * authParams go in as already encoded, while the parameters added after them are encoded by
     * the builder.
     */
    override val authUrl: String = authConfiguration.authUrl.toHttpUrl().newBuilder().apply {
        // The scope is joined with an already encoded separator, so it goes in as encoded.
        authConfiguration.authParams.forEach { (key, value) -> addEncodedQueryParameter(key, value) }
        addQueryParameter("redirect_uri", authConfiguration.redirectUrl)
        addQueryParameter("state", securityCodeProvider.state)
        addQueryParameter(authConfiguration.codeChallengeParamName, securityCodeProvider.codeChallenge)
        addQueryParameter("code_challenge_method", authConfiguration.codeChallengeMethod)
    }.build().toString()

    override suspend fun requestToken(response: OAuth2Response): OAuth2Token? {
        // A response without state never matches, since the provider's state is always set.
        if (response.state != securityCodeProvider.state) {
            Logger.warn("Authorization response with an unknown state ignored")
            return null
        }
        if (response.redirectUri != null && response.redirectUri != authConfiguration.redirectUrl) {
            Logger.warn("Authorization response for another redirect URI ignored: ${response.redirectUri}")
            return null
        }
        val form = FormBody.Builder().apply {
            authConfiguration.tokenParams.forEach { (key, value) -> add(key, value) }
            add("code", response.code)
            // OAuth 2.0 requires the token request to repeat the redirect_uri of the authorization
            // request.
            add("redirect_uri", authConfiguration.redirectUrl)
            add(authConfiguration.verifierParamName, securityCodeProvider.codeVerifier)
        }.build()
        val request = Request.Builder().url(authConfiguration.tokenUrl).post(form).apply {
            authConfiguration.authorization?.let { header("Authorization", it) }
        }.build()
        val body = withContext(Dispatchers.IO) {
            downloadManager.execute(request).use { httpResponse ->
                val text = httpResponse.body?.string().orEmpty()
                // A failed status throws an IOException carrying the body text to the caller,
                // unlike a foreign response, which only returns null.
                if (!httpResponse.isSuccessful) throw IOException("Token request failed with ${httpResponse.code}: $text")
                text
            }
        }
        val token = jsonx.decodeFromString(OAuth2Token.serializer(), body)
        // expiresAt is now plus expires_in, or null when the server sends no lifetime.
        return token.copy(expiresAt = token.expiresIn?.let { Clock.System.now() + it })
    }
}
