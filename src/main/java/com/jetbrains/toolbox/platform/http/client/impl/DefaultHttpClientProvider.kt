package com.jetbrains.toolbox.platform.http.client.impl

import com.jetbrains.toolbox.platform.http.client.HttpClientProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.sse.SSE
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Clients on the OkHttp engine, which takes the system's proxy settings; JSON bodies (such as the
 * OAuth token responses) are read into their classes; server-sent events are read for the remote MCP transports.
 */
class DefaultHttpClientProvider : HttpClientProvider {
    override fun createClient(): HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(SSE)
    }
}
