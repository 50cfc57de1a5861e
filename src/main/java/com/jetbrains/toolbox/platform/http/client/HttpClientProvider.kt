package com.jetbrains.toolbox.platform.http.client

import io.ktor.client.HttpClient

/** Makes the HTTP clients the program's services use; the caller closes each client it creates. */
interface HttpClientProvider {
    fun createClient(): HttpClient
}
