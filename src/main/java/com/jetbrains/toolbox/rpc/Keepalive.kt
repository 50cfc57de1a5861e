package com.jetbrains.toolbox.rpc

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.server.KrpcServer

/** How watching the peer's pings ended. */
sealed interface KeepaliveResult {
    /** No ping came for the timeout; [lastPing] is when the last one came, if any did. */
    data class Timeout(val lastPing: Instant?) : KeepaliveResult
    /** The peer's ping flow ended. */
    data object Finished : KeepaliveResult
}

/** The peer stopped pinging. */
class KeepaliveTimeoutException(val lastPing: Instant?) : Exception("Keepalive timed out, last ping: $lastPing")

/** Emits Unit now and then every [period]. */
fun tickerFlow(period: Duration): Flow<Unit> = flow {
    while (true) {
        emit(Unit)
        delay(period)
    }
}

/**
 * Waits on the peer's pings (their arrival times, by [clock]); a gap longer than [timeout] ends with
 * [KeepaliveResult.Timeout], the end of the flow with [KeepaliveResult.Finished].
 */
@Suppress("UNUSED_PARAMETER")
suspend fun checkKeepalive(pings: Flow<Instant>, clock: Clock, timeout: Duration): KeepaliveResult = coroutineScope {
    val channel = pings.produceIn(this)
    var lastPing: Instant? = null
    try {
        while (true) {
            val next = withTimeoutOrNull(timeout) { channel.receiveCatching() } ?: return@coroutineScope KeepaliveResult.Timeout(lastPing)
            if (next.isClosed) return@coroutineScope KeepaliveResult.Finished
            lastPing = next.getOrThrow()
        }
        @Suppress("UNREACHABLE_CODE")
        KeepaliveResult.Finished
    } finally {
        channel.cancel()
    }
}

/** The kRPC transport of a connection to the agent. */
interface RemoteToolboxStreamTransport {
    val krpcTransport: KrpcTransport
}

/** Registers one service of the agent on a kRPC server. */
class ToolboxRPCFactory<@Rpc T : Any>(val clazz: KClass<T>, private val create: (CoroutineContext) -> T) {
    fun registerOn(server: KrpcServer, coroutineContext: CoroutineContext) {
        server.registerService(clazz) { create(coroutineContext) }
    }
}
