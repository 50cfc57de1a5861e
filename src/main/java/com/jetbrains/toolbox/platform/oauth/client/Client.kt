/*
 * Runs the two OAuth2 token requests a client makes: the Authorization Code grant with optional
 * PKCE, and the refresh-token grant. oAuthAuthorize builds the authorization URL, waits on the
 * callback for the redirect parameters, checks them, and then posts the code to the token
 * endpoint. oAuthRefreshToken posts a stored refresh token to the same endpoint. Both pick client
 * authentication from the server's advertised methods and turn any non-200 response into an
 * OAuthException carrying the status and the parsed error body. The two private helpers make a
 * missing endpoint fail early with the metadata in the message.
 */
package com.jetbrains.toolbox.platform.oauth.client

import com.jetbrains.toolbox.platform.oauth.OAuthException
import com.jetbrains.toolbox.platform.oauth.oauthCodeChallenge
import com.jetbrains.toolbox.platform.oauth.oauthCodeVerifier
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAccessToken
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAuthorizationServerMetadata
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthDynamicClientInformation
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthErrorResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.basicAuth
import io.ktor.client.request.forms.submitForm
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.parameters
import kotlinx.serialization.json.JsonObject
import kotlin.uuid.Uuid
import org.tinylog.kotlin.Logger

/**
 * OAuth2 Authorization Code flow with PKCE.
 */
public suspend fun HttpClient.oAuthAuthorize(
    serverMetadata: OAuthAuthorizationServerMetadata,
    clientInformation: OAuthDynamicClientInformation,
    callback: OAuthCallback,
): OAuthAccessToken {
    val server = serverMetadata.issuer
    Logger.debug { "Authorizing for '$server'" }
    val callbackUrl = callback.url
    val authEndpoint = serverMetadata.requireAuthorizationEndpoint()
    val tokenEndpoint = serverMetadata.requireTokenEndpoint()
    val codeChallengeMethodsSupported = serverMetadata.codeChallengeMethodsSupported
    // A verifier exists only when the server lists any challenge method, and the same null check
    // guards both uses below, which is what makes the later !! sound.
    val codeVerifier = if (codeChallengeMethodsSupported != null) oauthCodeVerifier() else null
    val isClientBasicAuthSupported = serverMetadata.tokenEndpointAuthMethodsSupported.contains("client_secret_basic")
    val isNoneAuthSupported = serverMetadata.tokenEndpointAuthMethodsSupported.contains("none")
    // The server must accept either a Basic-authenticated secret or no client authentication,
    // since no other token endpoint method is implemented.
    if (!isClientBasicAuthSupported && !isNoneAuthSupported) throw OAuthException("'client_secret_basic' and 'none' are not supported by $serverMetadata")

    val clientId = clientInformation.clientId
    val clientSecret = clientInformation.clientSecret
    // A random hex state is sent with the request and must come back unchanged in the callback.
    val state = Uuid.random().toHexString()
    val fullAuthUrl = URLBuilder(authEndpoint).apply {
        parameters.apply {
            set("response_type", "code")
            set("client_id", clientId)
            set("redirect_uri", callbackUrl.toString())
            set("state", state)
            if (codeChallengeMethodsSupported != null) {
                // An advertised list without S256 throws here, before the callback is awaited, so
                // the user is never sent to the server.
                if (!codeChallengeMethodsSupported.contains("S256")) throw OAuthException("'S256' is not supported by $serverMetadata")
                set("code_challenge_method", "S256")
                set("code_challenge", oauthCodeChallenge(codeVerifier!!))
            }
        }
    }

    Logger.debug { "Awaiting callback from '$authEndpoint'" }
    // Suspends until the callback yields the redirect parameters, which are then looked up by
    // name.
    val authorizationResponse = callback.awaitCallback(fullAuthUrl.build())

    val code = authorizationResponse["code"] ?: throw OAuthException("No 'code' in authorization callback response '$authorizationResponse'")
    // A missing state reads as null, which never equals the generated string, so an absent state
    // is rejected like a wrong one.
    authorizationResponse["state"].let {
        if (it != state) throw OAuthException("State mismatch: expected '$state' in response '$authorizationResponse'")
    }

    Logger.debug { "Exchanging code for token at '$tokenEndpoint'" }
    val requestParameters = parameters {
        set("grant_type", "authorization_code")
        set("code", code)
        set("redirect_uri", callbackUrl.toString())
        set("client_id", clientId)
        // The verifier is sent exactly when a code_challenge was put in the authorization URL.
        if (codeChallengeMethodsSupported != null) set("code_verifier", codeVerifier!!)
    }

    val response = submitForm(tokenEndpoint, requestParameters) {
        // The Basic header is added only when the server supports it and a secret exists. With
        // methods ["none"] and a secret, the client_id form field alone identifies the client.
        if (isClientBasicAuthSupported && clientSecret != null) basicAuth(clientId, clientSecret)
    }
    if (response.status == HttpStatusCode.OK) return response.body<OAuthAccessToken>()
    // Any non-200 body is read as a JSON object for the exception's error details.
    val responseBody = response.body<JsonObject>()
    throw OAuthException(
        "Access token request to '$tokenEndpoint' failed with ${response.status}: $responseBody",
        response.status.value,
        OAuthErrorResponse(responseBody)
    )
}

/**
 * Exchanges a refresh token for a new access token with the same client authentication rule as
 * oAuthAuthorize, but with no PKCE or state.
 */
public suspend fun HttpClient.oAuthRefreshToken(
    serverMetadata: OAuthAuthorizationServerMetadata,
    clientInformation: OAuthDynamicClientInformation,
    refreshToken: String,
): OAuthAccessToken {
    val server = serverMetadata.issuer
    Logger.debug { "Refreshing access token for '$server'" }
    val tokenEndpoint = serverMetadata.requireTokenEndpoint()
    val isClientBasicAuthSupported = serverMetadata.tokenEndpointAuthMethodsSupported.contains("client_secret_basic")
    val isNoneAuthSupported = serverMetadata.tokenEndpointAuthMethodsSupported.contains("none")
    if (!isClientBasicAuthSupported && !isNoneAuthSupported) throw OAuthException("'client_secret_basic' and 'none' are not supported by $serverMetadata")

    val clientId = clientInformation.clientId
    val clientSecret = clientInformation.clientSecret

    Logger.debug { "Refreshing access token at '$tokenEndpoint'" }
    val requestParameters = parameters {
        set("grant_type", "refresh_token")
        set("refresh_token", refreshToken)
        set("client_id", clientId)
    }

    val response = submitForm(tokenEndpoint, requestParameters) {
        if (isClientBasicAuthSupported && clientSecret != null) basicAuth(clientId, clientSecret)
    }
    if (response.status == HttpStatusCode.OK) return response.body<OAuthAccessToken>()
    val responseBody = response.body<JsonObject>()
    throw OAuthException(
        "Refresh access token request to '$tokenEndpoint' failed with ${response.status}: $responseBody",
        response.status.value,
        OAuthErrorResponse(responseBody)
    )
}

/**
 * Throws when the metadata has no authorization endpoint.
 */
private fun OAuthAuthorizationServerMetadata.requireAuthorizationEndpoint(): String =
    authorizationEndpoint ?: throw OAuthException("No 'authorization_endpoint' in '$this'")


/**
 * Throws when the metadata has no token endpoint, so neither flow sends a request without one.
 */
private fun OAuthAuthorizationServerMetadata.requireTokenEndpoint(): String =
    tokenEndpoint ?: throw OAuthException("No 'token_endpoint' in '$this'")
