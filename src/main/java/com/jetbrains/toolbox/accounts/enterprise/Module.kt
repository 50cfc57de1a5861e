/*
 * Koin definitions that wire up the enterprise account stack. The keychain-backed AuthManager
 * qualified "enterprise" is wrapped first in a CachingAuthManager and then in an
 * OverriddenAuthManager, which is registered as "enterprise-overridden". The account provider and
 * the token refresh scheduler both use that wrapped manager. The provider in turn supplies the
 * AuthInterceptor and the AccountProvider alias, and it feeds the feature flags service. Both
 * modules must be loaded together, because the first module resolves the "enterprise" manager that
 * the second one defines.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.TokenRefreshScheduler
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.UnauthorizedResponseAuthInterceptorCustomizer
import com.jetbrains.toolbox.settings.FeatureTogglesSource
import com.jetbrains.toolbox.settings.SettingsManager

import kotlinx.datetime.Clock

import kotlinx.coroutines.CoroutineScope

import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val accountsEnterpriseModule = module {
    // Resolving this single builds the whole chain once: the keychain manager, the caching wrapper
    // around it, and then the override driven by the enterprise config. Later lookups reuse that
    // same instance.
    single<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise-overridden")) {
        OverriddenAuthManager(
            config = get<EnterpriseConfigManager>().config,
            authManager = CachingAuthManager(get<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise")), true, get<CoroutineScope>()),
            scope = get<CoroutineScope>()
        )
    }
    // Uses the same "enterprise-overridden" instance as the token refresh scheduler below, rather
    // than the raw "enterprise" manager.
    single<ToolboxEnterpriseAccountProvider> {
        ToolboxEnterpriseAccountProviderImpl(
            downloadManager = get<BasicDownloadManager>(),
            clock = get<Clock>(),
            environmentConfigSource = get<EnterpriseConfigManager>(),
            clientProvider = get<ClientProvider>(),
            authManager = get<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise-overridden")),
            scope = get(),
            unauthorizedResponseAuthInterceptorCustomizer = get<UnauthorizedResponseAuthInterceptorCustomizer>()
        )
    }
    // exposes the enterprise provider as an AccountProvider, qualified by its type
    single<AccountProvider<*>>(TypeQualifier(ToolboxEnterpriseAccountProvider::class)) { get<ToolboxEnterpriseAccountProvider>() }
    // enterprise specific feature toggles service
    single {
        // getAll collects every EnterpriseFeatureFlagReader registered in any loaded module, and
        // the list may be empty. The binds clause lets this one instance also be found through
        // FeatureTogglesSource and ApplicationsRefreshStep lookups.
        ToolboxEnterpriseFeatureFlagsService(
            get<ToolboxEnterpriseAccountProvider>(),
            get<DownloadManager>(),
            getAll<EnterpriseFeatureFlagReader>(),
            get<SettingsManager>(),
            get<CoroutineScope>()
        )
    } binds arrayOf(FeatureTogglesSource::class, ApplicationsRefreshStep::class)
    // auth interceptor for enterprise
    single<AuthInterceptor>(named("enterprise")) { get<ToolboxEnterpriseAccountProvider>().interceptor } bind AuthInterceptor::class
    // token refresh scheduler for enterprise
    single<TokenRefreshScheduler<ToolboxEnterpriseAccount>>(named("enterprise"), createdAtStart = true) {
        // createdAtStart makes Koin build this scheduler when the container starts instead of on
        // first lookup. Building it also creates the provider and the whole auth manager chain at
        // that point.
        TokenRefreshScheduler(
            provider = get<ToolboxEnterpriseAccountProvider>(),
            authManager = get<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise-overridden")),
            clock = get<Clock>(),
            scope = get()
        )
    }
}

/**
 * Supplies the base "enterprise" manager that the "enterprise-overridden" definition wraps, so
 * loading accountsEnterpriseModule without this module makes that lookup fail.
 */
val accountsEnterpriseKeychainAuthManagerModule = module {
    // keychain based auth manager for enterprise
    single<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise")) {
        // The token refresher is built inline here rather than taken from Koin, and it receives
        // the same Clock instance that is passed to the manager.
        KeychainAuthManager(
            name = "Enterprise",
            keychain = get<Keychain>(),
            tokenRefresher = ToolboxEnterpriseTokenRefresher(
                downloadManager = get<BasicDownloadManager>(),
                clock = get<Clock>()
            ),
            secureTokenSerializer = OAuthSecureToken.serializer(),
            clock = get<Clock>()
        )
    }
}
