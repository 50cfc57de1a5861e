/*
 * Answers plugins' proxy questions from two places. The proxy and selector come from a fresh
 * download session's HTTP client, and the login comes from the current proxy settings.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.api.remoteDev.connection.ToolboxProxySettings
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import java.net.Authenticator
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.ProxySelector

/** The program's proxy, as plugins see it: the one its own HTTP client uses, and the user's proxy login. */
class ToolboxProxySettingsImpl(
  private val settingsManager: SettingsManager,
  private val downloadManager: DownloadManager,
) : ToolboxProxySettings {
  override fun getProxy(): Proxy? = downloadManager.createSession().httpClient.proxy

  override fun getProxySelector(): ProxySelector? = downloadManager.createSession().httpClient.proxySelector

  override fun getProxyAuth(): Authenticator? {
    val proxy = settingsManager.settings.value.proxy
    // With no user name set, plugins get no authenticator at all.
    if (proxy.username.isEmpty()) return null
    return object : Authenticator() {
      /**
       * The user name and password are read once, when getProxyAuth is called. Only proxy
       * challenges get them, and any other request gets null.
       */
      override fun getPasswordAuthentication(): PasswordAuthentication? =
        if (requestorType == RequestorType.PROXY) PasswordAuthentication(proxy.username, proxy.password.toCharArray()) else null
    }
  }
}
