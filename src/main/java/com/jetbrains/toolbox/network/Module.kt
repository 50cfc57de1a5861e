/*
 * Registers the network layer's singletons in a Koin module: header contributors, certificate
 * handling, region-aware proxy selection, two download managers, proxy authentication and a
 * built-in HTTP server. Most definitions resolve their dependencies with get(), so construction
 * order follows first use. Shared collaborators such as the settings manager and coroutine scope
 * are injected into several of these services.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.network.dynamicHeaders.defaultScriptExecutor
import com.jetbrains.toolbox.network.dynamicHeaders.DynamicHeadersHandler
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.network.httpServer.BuiltInServerImpl
import com.jetbrains.toolbox.network.httpServer.ServerAddress
import com.jetbrains.toolbox.network.httpServer.websocket.WebSocketHandshakeHandler
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import com.jetbrains.toolbox.platform.os.win.utils.PowershellFinder
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val networkModule = module {

    // Registered under a qualifier, so it is only found through that qualifier or through a getAll
    // lookup by type.
    single<CustomHeaderContributor>(named<UserProvidedCustomHeaderContributor>()) {
        UserProvidedCustomHeaderContributor(
            settingsManager = get()
        )
    }

    // Only needed for windows environment
    if (Os.isWindows()) {
        single<PowershellFinder>(named("networkPowershellFinder")) {
            PowershellFinder(scope = get())
        }
    }

    // The PowershellFinder is only registered on Windows, so it may be absent here.
    single {
        defaultScriptExecutor(getOrNull<PowershellFinder>(named("networkPowershellFinder")))
    }

    // The extra bindings let this one instance also serve as an auth-interceptor customizer and a
    // header contributor, so getAll() lookups for those types can return it.
    single<DynamicHeadersHandler> {
        DynamicHeadersHandler(
            settingsManager = get(),
            clock = get(),
            coroutineScope = get(),
            scriptExecutor = get()
        )
    }.binds(
        arrayOf<KClass<*>>(
            UnauthorizedResponseAuthInterceptorCustomizer::class,
            CustomHeaderContributor::class
        )
    )

    single<UntrustedCertificateHandler> {
        UntrustedCertificateHandlerImpl()
    }

    // Takes three dependencies: an unqualified one, the one named "cacerts", and the
    // untrusted-certificate handler registered above; it is also bound as CertificateManager so
    // plain get() calls for that interface resolve here.
    single<CertificateManagerImpl> {
        CertificateManagerImpl(
            get(),
            get(named("cacerts")),
            get<UntrustedCertificateHandler>()
        )
    }.bind(CertificateManager::class)

    single<RegionUrlMapper> {
        RegionUrlMapper(
            settingsManager = get(),
            intellijPreferenceManager = get(),
            proxyAuthenticator = get(),
            coroutineScope = get(),
        )
    }

    // A separate instance from DownloadManager below: it gets no auth interceptors or download
    // reporters and runs on authTokenRequestsDispatcher.
    single<BasicDownloadManager> {
        DownloadManagerImpl(
            settingsManager = get(),
            certificateManager = get(),
            proxyAuthenticator = get(),
            customHeaderContributors = getAll(),
            proxySelector = get<RegionUrlMapper>().interceptor,
            authInterceptors = listOf(),
            downloadReporters = listOf(),
            wellKnownPaths = get(),
            fileSystem = get(),
            clock = get(),
            dispatcher = authTokenRequestsDispatcher,
            coroutineScope = get()
        )
    }

    // The two unnamed getAll() arguments fill the auth-interceptor and download-reporter
    // parameters by position, so their order must match the constructor.
    single<DownloadManager> {
        DownloadManagerImpl(
            settingsManager = get(),
            certificateManager = get(),
            proxyAuthenticator = get(),
            customHeaderContributors = getAll(),
            proxySelector = get<RegionUrlMapper>().interceptor,
            getAll(),
            getAll(),
            wellKnownPaths = get(),
            fileSystem = get(),
            clock = get(),
            dispatcher,
            coroutineScope = get()
        )
    }

    single<ProxyAuthenticator> {
        // The callback launches on the shared scope instead of calling processEvent directly, so
        // it returns without waiting for the UI to handle the request.
        ProxyAuthenticator(settingsManager = get(), onCredentialsRequired = {
            get<CoroutineScope>().launch {
                get<UIGlobalState>().processEvent(UIEvent.ProxyCredentialsRequired(it))
            }
        })
    }

    single<BuiltInServer> {
        // Each registered WebsocketClientFactory is wrapped in its own handshake handler before
        // the server starts.
        BuiltInServerImpl.start(
            getAll<WebsocketClientFactory>().map {
                WebSocketHandshakeHandler(it)
            }
        )
    }

    // Provides a factory so the server address is resolved lazily on each call.
    single<() -> ServerAddress> {
        {
            // Because get() runs inside the lambda, the first call can trigger the server's
            // creation and start.
            val server = get<BuiltInServer>()
            ServerAddress(server.address.hostAddress, server.port)
        }
    }
}
