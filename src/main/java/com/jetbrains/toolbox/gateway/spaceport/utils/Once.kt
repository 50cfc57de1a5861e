package com.jetbrains.toolbox.gateway.spaceport.utils

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Executes the [body] only once subsequent calls to [invoke] will return
 * the result of that execution.
 */
internal class Once<T>(private val body: suspend () -> T) {
    /**
     * Guards result, so concurrent callers wait for one run of body instead of starting their own.
     */
    private val mu = Mutex()
    private var result: Result<T>? = null

    suspend operator fun invoke(): T {
        return mu.withLock {
            val current = result ?: runCatching {
                // NonCancellable lets body finish even if the first caller is cancelled; a failure
                // is cached too and rethrown on every later call.
                withContext(NonCancellable) { body() }
            }.also { result = it }
            current.getOrThrow()
        }
    }
}
