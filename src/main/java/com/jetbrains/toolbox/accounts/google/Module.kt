/*
 * Koin module wiring Google account authentication, where a keychain-backed manager that refreshes
 * tokens through GoogleTokenRefresher sits behind a caching layer as a "google" singleton. The
 * account provider wraps that singleton again, and the provider's interceptor is exposed for
 * injection.
 */
package com.jetbrains.toolbox.accounts.google

import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.GoogleAccount
import com.jetbrains.toolbox.accounts.GoogleAccountProvider
import com.jetbrains.toolbox.accounts.GoogleAccountSecureToken
import com.jetbrains.toolbox.accounts.accountProvider
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

@Suppress("RemoveExplicitTypeArguments")
val googleAccountModule = module {
    single<AuthManager<GoogleAccount, GoogleAccountSecureToken>>(named("google")) {
        // This caching wrapper gets true, unlike the provider's wrapper below, which gets false.
        CachingAuthManager(
            KeychainAuthManager(
                "Google",
                get(),
                GoogleTokenRefresher(get<BasicDownloadManager>(), get<Clock>()),
                GoogleAccountSecureToken.serializer(),
                get<Clock>()
            ),
            true,
            get<CoroutineScope>()
        )
    }
    // Also registers the provider as an AccountProvider keyed by its type
    accountProvider<GoogleAccountProvider> {
        // Each provider instance stacks a new caching layer over the shared "google" singleton,
        // not over the keychain manager directly.
        GoogleAccountProviderImpl(
            get(),
            get(),
            get(),
            CachingAuthManager(get<AuthManager<GoogleAccount, GoogleAccountSecureToken>>(named("google")), false, get<CoroutineScope>()),
            get(),
            get(),
            get(),
        )
    }

    // Resolving this interceptor forces creation of GoogleAccountProvider first.
    single<AuthInterceptor>(named("GoogleAccountProviderInterceptor")) {
        get<GoogleAccountProvider>().interceptor
    } bind AuthInterceptor::class
}
