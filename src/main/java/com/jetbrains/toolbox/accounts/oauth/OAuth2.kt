package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.time.Duration

/** The token endpoint's answer (RFC 6749 §5.1 plus the OpenID Connect id_token). */
@Serializable
data class OAuth2Token(
    @SerialName("access_token") val accessToken: String,
    @SerialName("token_type") val tokenType: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("id_token") val idToken: String? = null,
    @SerialName("scope") val scope: String? = null,
    @SerialName("expires_in") @Serializable(DurationAsWholeSecondsSerializer::class) val expiresIn: Duration? = null,
    @SerialName("refresh_expires_in") @Serializable(DurationAsWholeSecondsSerializer::class) val refreshExpiresIn: Duration? = null,
    /** Set locally when the token arrives: now plus [expiresIn]. */
    val expiresAt: Instant? = null,
)

/** What the authorization server sends back to the redirect URI. */
@Serializable
data class OAuth2Response(
    val state: String? = null,
    val code: String,
    val redirectUri: String? = null,
)

/** Reads code and state from a redirect such as jetbrains://toolbox/jba/auth?code=…&state=…. */
fun URI.toOAuthResponse(): OAuth2Response {
    val query = rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (key, value) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }
    val code = requireNotNull(query["code"]) { "No code in the authorization response" }
    return OAuth2Response(query["state"], code, URI(scheme, authority, path, null, null).toString())
}

/** One login attempt against an authorization server. */
interface OAuth2Client {
    /** The URL to open in the browser. */
    val authUrl: String
    val baseUrl: String
    val authConfiguration: AuthConfiguration

    /** Exchanges the code of [response] for tokens, or null when the response does not belong to this attempt. */
    suspend fun requestToken(response: OAuth2Response): OAuth2Token?
}

/** The state and PKCE (RFC 7636) verifier of one login attempt. */
class SecurityCodeProvider {
    private val random = SecureRandom()
    val state: String = randomString(24)
    val codeVerifier: String = randomString(48)
    val codeChallenge: String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII)))

    private fun randomString(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })
}

/** Refreshes the token of an account. */
interface TokenRefresher<A : Account, T : SecureAccountToken> {
    suspend fun refresh(account: A, previousToken: T): LookupResult<T>
}
