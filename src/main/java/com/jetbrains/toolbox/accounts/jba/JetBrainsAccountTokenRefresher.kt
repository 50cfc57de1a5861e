/*
 * Adapts the generic OAuth refresher to JetBrains Account. The base class gets a fixed request
 * name, the download manager and a clock. This class overrides two hooks: one builds the refresh
 * request, and the other folds a returned OAuth2 token into the stored secure token.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfigurationImpl
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.datetime.Clock

internal class JetBrainsAccountTokenRefresher(
  downloadManager: BasicDownloadManager,
  clock: Clock,
  private val jbaConfig: JetBrainsAccountConfig,
) : OAuthTokenRefresherImpl<JetBrainsAccount, JetBrainsAccountSecureToken>(
  requestName = "JetBrains Account",
  downloadManager = downloadManager,
  clock = clock,
) {

  override fun createRefreshConfiguration(account: JetBrainsAccount): RefreshConfiguration {
    // Read on every refresh, so a changed endpoint applies to the next one.
    val tokenUrl = jbaConfig.urls.value.tokenUrl

    // The request is form-url-encoded and uses the refresh_token grant. The client id is also read
    // from config on each call.
    return RefreshConfigurationImpl(
      tokenUrl,
      mapOf(
        "grant_type" to "refresh_token",
        "redirect_uri" to "jetbrains://toolbox/jba/auth",
        "client_id" to jbaConfig.oAuthClientId
      ),
      null,
      ContentType.FORM_URL_ENCODED,
      true
    )
  }

  override fun updateToken(
    previousToken: JetBrainsAccountSecureToken,
    newToken: OAuth2Token,
    requestId: String?
  ): JetBrainsAccountSecureToken {
    // The merge is left to updateFrom. A null requestId is passed through unchanged.
    return previousToken.updateFrom(newToken, requestId)
  }
}
