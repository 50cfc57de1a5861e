/*
 * Declares the contract for a live environment connection: a deferred outcome, a flow of transport
 * statistics that may be null, a controlling job, a way to wait for termination, and cancellation.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.rpc.TransportStatistics

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

interface EnvironmentConnection {
    val result: Deferred<ConnectionResult>

    val transportStats: StateFlow<TransportStatistics?>

    val environmentConnectionJob: CompletableJob

    suspend fun awaitConnectionTermination()

    fun cancel()
}
