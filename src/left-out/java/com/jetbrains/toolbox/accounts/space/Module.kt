/*
 * Registers the Space account feature in Koin as singletons: instance verifier, service generator,
 * login protocol handler, keychain-backed auth manager, account provider and its auth interceptor.
 * The generator and account provider are each registered twice, under their own type and under a
 * TypeQualifier on a shared interface, and the aliases hand back the same instance. Koin builds
 * singletons lazily on first lookup, so declaration order here does not matter. Resolving the
 * service generator pulls in the account provider, which in turn needs the "space" auth manager.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val accountsSpaceModule: Module = module {

  single<SpaceServiceGenerator> {
    SpaceServiceGeneratorImpl(get<SpaceAccountProvider>(), get<SpaceInstanceVerifier>(), get<UrlHandler>(), get<CoroutineScope>())
  }
  // Resolves to the SpaceServiceGenerator singleton above rather than building a second generator.
  single<ServiceGenerator>(TypeQualifier(SpaceServiceGenerator::class)) { get<SpaceServiceGenerator>() }

  single<SpaceInstanceVerifier> {
    SpaceInstanceVerifier(get<DownloadManager>())
  }
  single<ProtocolHandler>(TypeQualifier(SpaceLoginProtocolHandler::class)) {
    SpaceLoginProtocolHandler(get<ServiceManager>())
  }

  // Returns the existing SpaceDetailsProvider object itself; nothing new is constructed.
  single<SpaceDetailsProvider> { SpaceDetailsProvider }

  // The "space" name is the key looked up when the account provider is built, so both qualifiers
  // must stay identical.
  single<AuthManager<SpaceAccount, OAuthSecureToken>>(named("space")) {
    KeychainAuthManager("Space", get<Keychain>(),
                        SpaceTokenRefresher(get<BasicDownloadManager>(), get<Clock>()),
                        OAuthSecureToken.serializer(), get<Clock>())
  }

  single<SpaceAccountProvider> {
    SpaceAccountProviderImpl(get<ClientProvider>(), get<BasicDownloadManager>(), get<ImageCache>(), get<Clock>(),
                             get<SpaceDetailsProvider>(), get<ApplicationsRefresher>(),
                             CachingAuthManager(get<AuthManager<SpaceAccount, OAuthSecureToken>>(named("space")), false, get<CoroutineScope>()),
                             get<CoroutineScope>())
  }
  // Aliases the same SpaceAccountProvider instance under the AccountProvider interface, keyed by
  // its type.
  single<AccountProvider<*>>(TypeQualifier(SpaceAccountProvider::class)) { get<SpaceAccountProvider>() }

  // Returns the interceptor owned by the account provider instead of creating a separate one.
  single<AuthInterceptor>(named("space")) {
    get<SpaceAccountProvider>().interceptor
  }.bind(AuthInterceptor::class)

}
