package com.jetbrains.toolbox.network

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/** Runs the program's HTTP calls. */
val dispatcher = Dispatcher()

/**
 * Runs the calls that fetch or refresh sign-in tokens, so they never wait behind the calls that
 * need those tokens.
 */
val authTokenRequestsDispatcher = Dispatcher()

/** The context of the blocking waits inside OkHttp interceptors. */
val BlockingCalls: CoroutineContext = CoroutineName("Blocking network call")

/** Adds an account's authorization to the requests that go to its servers. */
fun interface AuthInterceptor : Interceptor

/** Authorizes the requests of a plugin download. */
fun interface Authorizer {
    fun authorize(request: Request.Builder): Request.Builder
}

/** What to do about a 401 response: go on with the usual handling, or send another request. */
sealed interface CustomizationResult

/** Lets a configured header of a 401 response trigger something other than a token refresh. */
interface UnauthorizedResponseAuthInterceptorCustomizer {
    suspend fun customize(response: Response, request: Request): CustomizationResult
}

/** The messages of this exception and its causes on one line, for a log that leaves the stack trace out. */
fun Throwable.getCollapsedMessages(): String =
    generateSequence(this) { it.cause }.take(10).joinToString(": ") { it.message ?: it.javaClass.simpleName }
