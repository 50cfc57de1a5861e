/*
 * Implements the OAuth callback by sending the user to the authorization URL and waiting for the
 * protocol handler to deliver the redirect's parameters.
 */
package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.oauth.client.OAuthCallback
import com.jetbrains.toolbox.platform.os.protocolHandler.CallbackProtocolHandler
import com.jetbrains.toolbox.platform.xgate.XGateAuthService

import io.ktor.http.Parameters
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.appendPathSegments

internal class DefaultOAuthCallback(
  private val xGateAuthService: XGateAuthService,
  private val callbackHandler: CallbackProtocolHandler,
  private val urlHandler: UrlHandler
) : OAuthCallback {
  /**
   * Recomputed on each read from the XGate service URL, with callback/app appended as path
   * segments.
   */
  override val url: Url
    get() = URLBuilder(xGateAuthService.serviceUrl).appendPathSegments("/callback/app").build()

  override suspend fun awaitCallback(authUrl: Url): Parameters =
    callbackHandler.awaitCallback("authorization/code") {
      urlHandler.openUrl(authUrl.toString())
    }
}
