package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.oauth.client.OAuth2ClientImpl
import com.jetbrains.toolbox.network.BasicDownloadManager

/** Builds the client of one login attempt; each attempt gets its own state and verifier. */
class ClientProvider(
    private val downloadManager: BasicDownloadManager,
    securityCodeProvider: SecurityCodeProvider,
) {
    private var unused: SecurityCodeProvider? = securityCodeProvider

    @Synchronized
    fun createClient(authConfiguration: AuthConfiguration): OAuth2Client =
        OAuth2ClientImpl(authConfiguration, unused?.also { unused = null } ?: SecurityCodeProvider(), downloadManager)
}
