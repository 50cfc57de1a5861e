/*
 * Koin module that wires up the OAuth internals. It registers the OAuth entity types, a callback
 * built from the XGate auth service, the callback protocol handler and the URL handler, and an
 * auth service that takes the shared HttpClient and that callback. It also starts a named worker
 * that handles dynamic clients and refreshes tokens.
 */
package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.oauth.client.OAuthCallback
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthService
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorization
import com.jetbrains.toolbox.platform.oauth.internal.OAuthDynamicClient
import com.jetbrains.toolbox.platform.oauth.internal.OAuthDynamicClientRegistration
import com.jetbrains.toolbox.platform.os.protocolHandler.CallbackProtocolHandler
import com.jetbrains.toolbox.platform.xgate.XGateAuthService

import io.ktor.client.HttpClient

import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.bind
import org.koin.dsl.module

val platformOAuthInternalModule: Module = module {
    // Entity types are registered as singletons qualified by their companion class
    single<EntityType<*>>(TypeQualifier(OAuthDynamicClient.Companion::class)) { OAuthDynamicClient }
    single<EntityType<*>>(TypeQualifier(OAuthDynamicClientRegistration.Companion::class)) { OAuthDynamicClientRegistration }
    single<EntityType<*>>(TypeQualifier(OAuthDynamicClientInformationSecret.Companion::class)) { OAuthDynamicClientInformationSecret }
    single<EntityType<*>>(TypeQualifier(OAuthAuthorization.Companion::class)) { OAuthAuthorization }
    single<EntityType<*>>(TypeQualifier(OAuthAccessTokenSecret.Companion::class)) { OAuthAccessTokenSecret }
    // The bind also exposes this singleton as OAuthCallback, so the get<OAuthCallback>() below
    // resolves to this same instance.
    single<DefaultOAuthCallback> {
        DefaultOAuthCallback(
            get<XGateAuthService>(),
            get<CallbackProtocolHandler>(),
            get<UrlHandler>(),
        )
    } bind OAuthCallback::class
    // The bind also exposes this singleton as OAuthAuthService.
    single<OAuthServiceImpl> { OAuthServiceImpl(get<HttpClient>(), get<OAuthCallback>()) } bind OAuthAuthService::class

    // Inside this block, both calls read the HttpClient from koinScope.
    worker("platformOAuthImplModuleCoroutines") {
        this.handleOAuthDynamicClients(koinScope.get<HttpClient>())
        this.refreshTokens(koinScope.get<HttpClient>())
    }
}
