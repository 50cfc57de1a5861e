package com.jetbrains.toolbox.platform.navigation

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.platform.koin.worker
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/** Shows a screen of the main window for a navigation request "toolbox://route?param=value". */
fun interface MainWindowNavigationHandler {
    fun handle(uri: URI)
}

/** Runs before each navigation request is handled (to bring the main window up, for example). */
fun interface MainWindowNavigationInterceptor {
    suspend fun intercept(uri: URI)
}

/** Takes a navigation link from outside the program; true when it was one it handles. */
fun interface InboundNavigationHandler {
    fun handle(url: String): Boolean
}

fun URI.queryParams(): Map<String, String> = parseQuery()

/** The main-window routes one handler serves. */
class NavigationRoute(val routes: Set<String>, val handler: MainWindowNavigationHandler)

private val navigationRequests = MutableSharedFlow<URI>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

/** Asks the main window to show [route], with [params] as query parameters; handled by navigationModule's worker. */
context(_: ChangeScope)
fun requestMainWindowNavigation(route: String, params: Map<String, String> = emptyMap()) {
    val query = params.entries.joinToString("&") { (k, v) ->
        URLEncoder.encode(k, Charsets.UTF_8) + "=" + URLEncoder.encode(v, Charsets.UTF_8)
    }
    navigationRequests.tryEmit(URI("toolbox://$route" + if (query.isEmpty()) "" else "?$query"))
}

/** Registers [create]'s handler for the main-window [routes]. */
fun Module.navigation(vararg routes: String, create: Scope.() -> MainWindowNavigationHandler) {
    single<NavigationRoute>(named("navigation:${routes.joinToString(",")}")) { NavigationRoute(routes.toSet(), create()) }
}

/** The handler for routes no registered handler serves. */
fun Module.fallbackNavigation(create: Scope.() -> MainWindowNavigationHandler) {
    single<MainWindowNavigationHandler>(named("navigation:fallback")) { create() }
}

/** Dispatches navigation requests: interceptors first, then the route's handler (or the fallback). */
val navigationModule = module {
    worker("mainWindowNavigation") {
        val routes = getAll<NavigationRoute>()
        val interceptors = getAll<MainWindowNavigationInterceptor>()
        val fallback = koinScope.getOrNull<MainWindowNavigationHandler>(named("navigation:fallback"))
        launch {
            navigationRequests.collect { uri ->
                try {
                    interceptors.forEach { it.intercept(uri) }
                    val handler = routes.firstOrNull { uri.host in it.routes }?.handler ?: fallback
                    handler?.handle(uri) ?: Logger.warn { "No handler for navigation to $uri" }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Logger.error(e) { "Navigation to $uri failed" }
                }
            }
        }
    }
}
