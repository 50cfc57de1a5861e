package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.SettingsManager
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Answers a proxy's 407 with the credentials from the proxy settings. Without them, or when the
 * proxy refused them once, the user is asked through [onCredentialsRequired] and the call fails.
 */
class ProxyAuthenticator(
    private val settingsManager: SettingsManager,
    private val onCredentialsRequired: (String) -> Unit,
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        val proxy = settingsManager.settings.value.proxy
        val proxyUrl = route?.proxy?.address()?.toString() ?: "${proxy.host}:${proxy.port}"
        val alreadyTried = response.request.header("Proxy-Authorization") != null
        if (proxy.username.isEmpty() || proxy.password.isEmpty() || alreadyTried) {
            onCredentialsRequired(proxyUrl)
            return null
        }
        return response.request.newBuilder()
            .header("Proxy-Authorization", Credentials.basic(proxy.username, proxy.password))
            .build()
    }
}
