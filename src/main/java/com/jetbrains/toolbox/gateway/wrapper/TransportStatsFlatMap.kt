package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.rpc.TransportStatistics
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Without a connection a single null is emitted
suspend inline fun FlowCollector<TransportStatistics?>.emitTransportStats(connection: EnvironmentConnection?) {
  // Otherwise forwards each statistics value of the connection until that flow completes.
  emitAll(connection?.transportStats ?: flowOf(null))
}
