/*
 * Registers three Koin singletons under the "jbai" qualifier for JetBrains AI accounts. Two of
 * them build a token refresher from the JetBrains account provider and snackbar manager. The third
 * wraps a keychain-backed auth manager, which uses the qualified refresher, in a caching manager.
 * Each single is created lazily on its first lookup.
 */
package com.jetbrains.toolbox.accounts.jbai

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.JBAIAccountProvider
import com.jetbrains.toolbox.accounts.JBAIAccount
import com.jetbrains.toolbox.accounts.JBAIToken
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.oauth.TokenRefresher
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin module for JetBrains AI account management.
 *
 * Provides:
 * - [JetBrainsAITokenRefresher]: token refresher for JetBrains AI
 * - [JBAIAccountProvider]: JetBrains AI account provider
 * - [AuthManager]: Keychain-backed persistent token storage
 */
val accountsJbAIModule = module {

    // Provide TokenRefresher binding for JetBrainsAI
    single<TokenRefresher<JBAIAccount, JBAIToken>>(named("jbai")) {
        val jbAccountProvider = get<JetBrainsAccountProvider>()
        val snackbarManager: SnackbarManager = get()
        // The third argument is resolved from the container by whatever type the constructor's
        // last parameter declares.
        JetBrainsAITokenRefresher(jbAccountProvider, snackbarManager, get())
    }

    // Provide account provider for JetBrains AI
    single<JBAIAccountProvider>(named("jbai")) {
        val jbAccountProvider = get<JetBrainsAccountProvider>()
        val snackbarManager: SnackbarManager = get()
        // This binding returns its own refresher instance, separate from the one bound as the
        // TokenRefresher above.
        JetBrainsAITokenRefresher(jbAccountProvider, snackbarManager, get())
    }

    // Keychain-backed auth manager with caching
    single<AuthManager<JBAIAccount, JBAIToken>>(named("jbai")) {
        val keychain: Keychain = get()
        // The qualifier is required here, because Koin does not match an unqualified lookup to a
        // definition registered with named("jbai").
        val refresher: TokenRefresher<JBAIAccount, JBAIToken> = get(named("jbai"))
        // The kotlinx.serialization serializer for the token type is passed to the keychain
        // manager as its secure-token serializer.
        val serializer: KSerializer<JBAIToken> = JBAIToken.serializer()
        // Callers asking for the qualified AuthManager get this caching wrapper, never the inner
        // keychain manager directly.
        CachingAuthManager(
            authManager = KeychainAuthManager(
                name = "JetBrains AI",
                keychain = keychain,
                tokenRefresher = refresher,
                secureTokenSerializer = serializer,
                clock = get<Clock>()
            ),
            forceUseKeychain = true,
            coroutineScope = get<CoroutineScope>()
        )
    }
}
