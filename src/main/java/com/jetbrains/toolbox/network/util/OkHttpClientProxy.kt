/*
 * Configures an OkHttp builder's proxy from the user's proxy settings. setupProxy is the entry
 * point: it prepares Windows lookups, delegates to setupProxyUnsafe and catches any Throwable,
 * logging it and returning the builder so the client connects directly. setupProxyUnsafe chooses
 * by ProxyType between no proxy, a system selector found by ProxySearch, a PAC selector from a
 * configuration URL, or a fixed HTTP or SOCKS proxy. It attaches the authenticator only when a
 * proxy or selector was set.
 */
package com.jetbrains.toolbox.network.util

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.network.ProxyAuthenticator
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import okhttp3.OkHttpClient
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

fun OkHttpClient.Builder.setupProxy(
  proxySettings: ProxySettings,
  proxyAuthenticator: ProxyAuthenticator,
): OkHttpClient.Builder {

  try {
    // This runs before any proxy lookup, and a failure here is caught below like any other.
    if (Os.isWindows) {
      WinHttpEagerLoader.preloadOnce()
    }
    setupProxyUnsafe(proxySettings, proxyAuthenticator)
  } catch (th: Throwable) {
    Logger.warn(th, "Failed to evaluate or setup proxy, will use direct connection")
  }

  return this
}

@VisibleForTesting
fun OkHttpClient.Builder.setupProxyUnsafe(
  settings: ProxySettings,
  authenticator: ProxyAuthenticator
): OkHttpClient.Builder {
  when (settings.type) {
    ProxyType.Disabled -> {
      // no proxy and no proxy authenticator
      return this
    }

    ProxyType.System -> {
      // Null when none of the search strategies yields a selector; the builder is then returned
      // without proxy or authenticator.
      val proxySelector = getSystemProxySelector()
      if (proxySelector == null) {
        return this
      }

      proxySelector(proxySelector)
    }

    ProxyType.Automatic -> {
      // The selector evaluates the PAC script found at configurationUrl; null leaves the builder
      // on direct connections.
      val proxySelector = ProxyUtil.buildPacSelectorForUrl(settings.configurationUrl)
      if (proxySelector == null) {
        return this
      }

      proxySelector(proxySelector)
    }

    ProxyType.HTTP, ProxyType.SOCKS -> {
      // InetSocketAddress rejects a port outside 0 to 65535 with IllegalArgumentException, which
      // setupProxy catches.
      proxy(
        Proxy(
          settings.type.toJavaType(),
          InetSocketAddress(settings.host, settings.port)
        )
      )
    }
  }

  // Reached only after a selector or a fixed proxy was set; Disabled and null selectors return
  // earlier.
  proxyAuthenticator(authenticator)

  return this
}

private fun getSystemProxySelector(): ProxySelector? {
  // Strategies are added in list order, so the JVM's own proxy properties come first on every
  // platform.
  val strategies = when (Os.current) {
    Os.Mac -> listOf(ProxySearch.Strategy.JAVA, ProxySearch.Strategy.OS_DEFAULT)
    Os.Windows -> listOf(ProxySearch.Strategy.JAVA, ProxySearch.Strategy.IE, ProxySearch.Strategy.WIN)
    Os.Linux -> listOf(ProxySearch.Strategy.JAVA, ProxySearch.Strategy.GNOME, ProxySearch.Strategy.KDE, ProxySearch.Strategy.ENV_VAR, ProxySearch.Strategy.FIREFOX)
  }

  val proxySearch = ProxySearch().also {
    for (strategy in strategies) {
      it.addStrategy(strategy)
    }
  }

  // May be null; getSystemProxySelector's caller treats that as no proxy.
  return proxySearch.proxySelector
}

/**
 * Only HTTP and SOCKS reach this from setupProxyUnsafe; System and Automatic would hit error.
 */
private fun ProxyType.toJavaType(): Proxy.Type = when (this) {
  ProxyType.Disabled -> Proxy.Type.DIRECT
  ProxyType.HTTP -> Proxy.Type.HTTP
  ProxyType.SOCKS -> Proxy.Type.SOCKS
  else -> error("Unsupported")
}
