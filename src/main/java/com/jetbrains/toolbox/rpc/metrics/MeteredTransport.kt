/*
 * Wraps another KrpcTransport and forwards every message to it, passing each outgoing and each
 * incoming message to its own TransportMetrics instance. Both instances run in the wrapped
 * transport's coroutine context.
 */
package com.jetbrains.toolbox.rpc.metrics

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.KrpcTransportMessage

class MeteredTransport(private val transport: KrpcTransport) : KrpcTransport {

  override val coroutineContext: CoroutineContext = transport.coroutineContext

  private val txMetrics = TransportMetrics("sent to Agent", CoroutineScope(coroutineContext))
  private val rxMetrics = TransportMetrics("received from Agent", CoroutineScope(coroutineContext))

  override suspend fun send(message: KrpcTransportMessage) {
    // Logging runs before delegating, so a message is counted even if the send then throws.
    txMetrics.log(message)
    transport.send(message)
  }

  override suspend fun receive(): KrpcTransportMessage {
    val message = transport.receive()
    rxMetrics.log(message)
    return message
  }
}
