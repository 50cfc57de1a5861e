/*
 * Models the outcome of an environment connection attempt: a success carrying raw interfaces and
 * after-connection hooks, or one of three failure kinds.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.AfterConnectionHook
import com.jetbrains.toolbox.gateway.RawInterfaces

import kotlinx.coroutines.job

sealed interface ConnectionResult {
    data class Success(
        val rawInterfaces: RawInterfaces,
        val afterConnectionHooks: List<AfterConnectionHook> = emptyList(),
    ) : ConnectionResult {
        /**
         * Suspends until the job of the connection's coroutine scope completes, including its
         * child coroutines.
         */
        suspend fun awaitTermination() = rawInterfaces.connectionScope.coroutineContext.job.join()
    }

    sealed interface Failure : ConnectionResult
    data object Redeploy : Failure
    data object Fatal : Failure
    data object UserCancelled : Failure
}
