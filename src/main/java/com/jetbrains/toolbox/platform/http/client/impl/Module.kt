/*
 * Koin module that binds DefaultHttpClientProvider as the HttpClientProvider singleton and exposes
 * one shared Ktor HttpClient.
 */
package com.jetbrains.toolbox.platform.http.client.impl

import com.jetbrains.toolbox.platform.http.client.HttpClientProvider
import io.ktor.client.HttpClient
import org.koin.dsl.bind
import org.koin.dsl.module

val platformHttpClientModule = module {
    single { DefaultHttpClientProvider() } bind HttpClientProvider::class
    // Built once, on first lookup, through whichever HttpClientProvider is bound above.
    single<HttpClient> { get<HttpClientProvider>().createClient() }
}
