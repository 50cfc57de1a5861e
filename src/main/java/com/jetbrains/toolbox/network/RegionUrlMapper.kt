package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import org.tinylog.kotlin.Logger

/**
 * Sends the requests to the download hosts to the address the user's region is served from
 * (`internal.region_urls`); requests to other hosts and in regions without an address go unchanged.
 */
class RegionUrlMapper(
    private val settingsManager: SettingsManager,
    private val intellijPreferenceManager: IntellijPreferenceManager,
    @Suppress("unused") private val proxyAuthenticator: ProxyAuthenticator,
    @Suppress("unused") private val coroutineScope: CoroutineScope,
) {
    val interceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        val url = map(request.url)
        chain.proceed(if (url == request.url) request else request.newBuilder().url(url).build())
    }

    fun map(url: HttpUrl): HttpUrl {
        if (url.host !in regionalHosts) return url
        val region = intellijPreferenceManager.region.value
        val base = settingsManager.settings.value.internal.regionUrls[region]?.toHttpUrlOrNull() ?: return url
        Logger.debug { "Request to ${url.host} goes to $base in region $region" }
        return url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
    }

    private companion object {
        /** The hosts the feeds and the tools are downloaded from. */
        val regionalHosts = setOf("download.feedhost.example")
    }
}
