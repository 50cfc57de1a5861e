package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.accountProvider
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.network.AuthInterceptor
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val accountsJbaModule = module {
    single { JetBrainsAccountConfig() }
    accountProvider<JetBrainsAccountProvider> {
        JetBrainsAccountProviderImpl(
            get(), get(), get(), get(), get(), get(),
            CachingAuthManager(get<AuthManager<JetBrainsAccount, JetBrainsAccountSecureToken>>(named("jba")), false, get<CoroutineScope>()),
            get(),
        )
    }
    single<AuthInterceptor>(named("jba")) { get<JetBrainsAccountProvider>().interceptor } bind AuthInterceptor::class
}

/** The keychain store of JetBrains Account tokens that [accountsJbaModule] looks up as "jba". */
val accountsJbaKeychainAuthManagerModule = module {
    single<AuthManager<JetBrainsAccount, JetBrainsAccountSecureToken>>(named("jba")) {
        CachingAuthManager(
            KeychainAuthManager("JetBrains Account", get(), JetBrainsAccountTokenRefresher(get(), get(), get()), JetBrainsAccountSecureToken.serializer(), get()),
            true,
            get<CoroutineScope>(),
        )
    }
}
