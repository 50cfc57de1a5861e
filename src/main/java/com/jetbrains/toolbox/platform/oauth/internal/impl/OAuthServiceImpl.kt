/*
 * Obtains an OAuth authorization for a protected resource by finding its authorization servers and
 * trying them in order until one succeeds. When no protected-resource metadata is found, the
 * resource URL without its path is used as the only server. tryAuth does one attempt: dynamic
 * client registration for the callback URL, then the authorization exchange over the shared
 * HttpClient, then creating the token secret and the authorization in one change block.
 */
package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.app.oauth.OAuthException
import com.jetbrains.toolbox.platform.oauth.client.OAuthCallback
import com.jetbrains.toolbox.platform.oauth.client.oAuthProtectedResourceMetadata
import com.jetbrains.toolbox.platform.oauth.client.oAuthAuthorize
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthService
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorization
import com.jetbrains.toolbox.platform.oauth.internal.OAuthDynamicClient
import fleet.kernel.change
import io.ktor.client.HttpClient
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.path
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

internal class OAuthServiceImpl(
    private val httpClient: HttpClient,
    private val oAuthCallback: OAuthCallback,
) : OAuthAuthService {
    override suspend fun authorize(protectedResource: Url): OAuthAuthorization {
        val metadata = httpClient.oAuthProtectedResourceMetadata(protectedResource)
        if (metadata == null) {
            val maybeAuthUrl = protectedResource.removePath()
            Logger.debug { "Can't discover auth servers for '$protectedResource', assuming '$maybeAuthUrl' as auth server" }
            return tryAuth(protectedResource, maybeAuthUrl)
        }

        // A null server list and an empty one both fail with OAuthException.
        val authServers = metadata.authorizationServers?.takeUnless(Collection<String>::isEmpty)
            ?: throw OAuthException("No auth servers for '$protectedResource'")

        val exceptions = ArrayList<Throwable>()
        for (authServer in authServers) {
            Logger.debug { "Authorizing '$protectedResource' at '$authServer'" }
            val authServerUrl = Url(authServer)
            try {
                return tryAuth(protectedResource, authServerUrl)
                    .also { Logger.debug { "Authorized '$protectedResource' at '$authServer'" } }
            } catch (t: Throwable) {
                // Rethrows if this coroutine was cancelled, so cancellation stops the loop instead
                // of counting as one server's failure.
                currentCoroutineContext().ensureActive()
                exceptions.add(t)
            }
        }
        if (exceptions.isNotEmpty()) {
            // The first failure is thrown with each later one attached as suppressed, so three
            // failing servers give one exception with two suppressed.
            throw exceptions.reduce { acc, suspended -> acc.apply { addSuppressed(suspended) } }
        }
        // The server list is non-empty, so every pass either returns or records an exception.
        error("unreachable")
    }

    private suspend fun tryAuth(protectedResource: Url, authServer: Url): OAuthAuthorization {
        val dynamicRegistration = OAuthDynamicClient.oAuthDynamicClientRegistration(authServer, oAuthCallback.url)

        val metadata = dynamicRegistration.serverMetadata
        val clientInformation = dynamicRegistration.awaitClientInformation()
        val token = httpClient.oAuthAuthorize(
            serverMetadata = metadata,
            clientInformation = clientInformation,
            callback = oAuthCallback,
        )

        return change {
            val tokenWithSecret = OAuthAccessTokenSecret.new(protectedResource, token)
            OAuthAuthorization.new(protectedResource, dynamicRegistration, tokenWithSecret)
        }
    }

    private fun Url.removePath(): Url = URLBuilder(this).apply { path() }.build()
}
