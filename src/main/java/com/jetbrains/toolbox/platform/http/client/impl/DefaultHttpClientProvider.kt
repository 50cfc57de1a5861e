package com.jetbrains.toolbox.platform.http.client.impl

import com.jetbrains.toolbox.platform.http.client.HttpClientProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

/** Plain clients on the OkHttp engine, which takes the system's proxy settings. */
class DefaultHttpClientProvider : HttpClientProvider {
    override fun createClient(): HttpClient = HttpClient(OkHttp)
}
