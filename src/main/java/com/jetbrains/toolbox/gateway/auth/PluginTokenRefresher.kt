/*
 * Adapts the generic OAuth token refresher to plugin accounts. The refresh configuration for an
 * account comes from the supplied function, applied to the plugin account inside the wrapper, and
 * each refreshed token is merged into the previous secure token.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlin.time.Clock
import kotlinx.datetime.toDeprecatedClock

internal class PluginTokenRefresher<A : Account>(
    displayName: String,
    downloadManager: BasicDownloadManager,
    clock: Clock,
    private val createRefreshConfig: (A) -> RefreshConfiguration,
) : OAuthTokenRefresherImpl<PluginAccountWrapper<A>, PluginSecureToken>(
    requestName = displayName,
    downloadManager = downloadManager,
    clock = clock.toDeprecatedClock(),
) {
    override fun createRefreshConfiguration(account: PluginAccountWrapper<A>): RefreshConfiguration {
        return createRefreshConfig(account.javaPluginAccount)
    }

    override fun updateToken(
        previousToken: PluginSecureToken,
        newToken: OAuth2Token,
        requestId: String?,
    ): PluginSecureToken {
        // The new token is merged into the previous one through updateFrom rather than replacing
        // it; requestId is not used.
        return previousToken.updateFrom(newToken)
    }
}
