/*
 * Registers the JetBrains Account pieces with Koin. accountsJbaModule builds the account config,
 * the account provider and the "jba" interceptor. The provider's token store is looked up under
 * the qualifier "jba", which only accountsJbaKeychainAuthManagerModule registers, so both modules
 * must be loaded for that lookup to resolve. The keychain store ends up wrapped in
 * CachingAuthManager twice: once where it is registered and once inside the provider.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.accountProvider
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val accountsJbaModule = module {
    // The internal setting "jetbrains_account" points the account at another server.
    single {
        // The setting is read once, when the singleton is first created, so later changes to it do
        // not reach a config that is already built.
        val override = get<SettingsManager>().settings.value.internal.jetbrains_account
        // Only the base URL and the client id follow the override; JBAConfigUrl always keeps its
        // default.
        JetBrainsAccountConfig(
            jbaBaseUrl = override?.oauthUrl ?: JBAConstants.JBA_BASE_URL,
            oAuthClientId = override?.clientId ?: JBAConstants.JBA_OAUTH_CLIENT_ID,
        )
    }
    accountProvider<JetBrainsAccountProvider> {
        JetBrainsAccountProviderImpl(
            get(), get(), get(), get(), get(), get(),
            CachingAuthManager(get<AuthManager<JetBrainsAccount, JetBrainsAccountSecureToken>>(named("jba")), false, get<CoroutineScope>()),
            get(),
        )
    }
    // bind makes the same interceptor resolvable by its type as well as by the name "jba".
    single<AuthInterceptor>(named("jba")) { get<JetBrainsAccountProvider>().interceptor } bind AuthInterceptor::class
}

/** The keychain store of JetBrains Account tokens that [accountsJbaModule] looks up as "jba". */
val accountsJbaKeychainAuthManagerModule = module {
    single<AuthManager<JetBrainsAccount, JetBrainsAccountSecureToken>>(named("jba")) {
        CachingAuthManager(
            KeychainAuthManager<JetBrainsAccount, JetBrainsAccountSecureToken>("JetBrains Account", get(), JetBrainsAccountTokenRefresher(get(), get(), get()), JetBrainsAccountSecureToken.serializer(), get()),
            true,
            get<CoroutineScope>(),
        )
    }
}
