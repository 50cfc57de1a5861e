/*
 * Counts how many RPC string messages arrive per call id and how many characters they total, and
 * logs a debug summary after a quiet period. `log` parses each message into an id and hands the id
 * and the message length to a coroutine over an unbounded channel. Only that coroutine touches the
 * metrics map, so the map needs no locking. After `debounceTimeout` passes with no new message,
 * and some entry is not a keep-alive, it logs the regular entries, then the keep-alive entries,
 * and clears the map.
 */
package com.jetbrains.toolbox.rpc.metrics

import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.jsonx
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.rpc.krpc.KrpcTransportMessage
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.kotlin.Logger

class TransportMetrics(
    private val name: String,
    scope: CoroutineScope,
    private val debounceTimeout: Duration = 1.seconds
) {
  /**
   * With unlimited capacity, `send` in `log` never waits on the aggregating coroutine.
   */
  private val logChannel = Channel<Pair<String, Int>>(Channel.UNLIMITED)

  private val keepAliveIds = setOf("ControlService.keepalive")

  init {
    scope.launch {
      val metrics = LinkedHashMap<String, Metric>()

      while (true) {
        // Each loop iteration starts a new select, so every received message restarts the timeout.
        // A null result means the period passed quietly and the summary should be flushed.
        val result = select<Pair<String, Int>?> {
          logChannel.onReceive { it }
          // A flush is only scheduled while non-keep-alive traffic is pending
          if (metrics.any { it.key !in keepAliveIds }) {
            onTimeout(debounceTimeout) {
              null
            }
          }
        }

        if (result == null) {
          val logLines = buildString {
            append(name).appendLine()

            val (keepAlive, other) = metrics.entries.partition { it.key in keepAliveIds }
            appendMetrics(other)

            // "Total" sums only the non-keep-alive entries; the next total also includes
            // keep-alive traffic.
            append("Total: ${other.sumOf { it.value.totalSize }.bytes}").appendLine()
            appendLine()
            appendMetrics(keepAlive)
            append("Including keep-alive: ${metrics.values.sumOf { it.totalSize }.bytes}").appendLine()
          }
          Logger.debug(logLines)
          metrics.clear()
        } else {
          val (id, size) = result
          // An unseen id starts from a zero Metric. For example, messages of 100 and 301
          // characters give count 2, totalSize 401 and avgSize 200 (integer division).
          metrics.compute(id) { _, metric ->
            (metric ?: Metric(0, 0)).let { it.copy(it.count + 1, it.totalSize + size) }
          }
        }
      }
    }
  }

  private fun StringBuilder.appendMetrics(metrics: List<Map.Entry<String, Metric>>) {
    for ((id, metric) in metrics.sortedBy { -it.value.totalSize }) {
      append("${id.padEnd(60)}: ${metric.totalSize.bytes.padEnd(11)}= ${metric.avgSize.bytes.padEnd(11)}*${metric.count}").appendLine()
    }
  }

  data class Metric(val count: Int, val totalSize: Long) {
    val avgSize: Long = if (count == 0) 0 else totalSize / count
  }

  suspend fun log(message: KrpcTransportMessage) {
    if (message is KrpcTransportMessage.StringMessage) {
      runCatching {
        // With "serviceType", the id is the short class name plus "method", or else the callId
        // segment. For example, "a.b.ControlService" and "keepalive" give
        // "ControlService.keepalive", which is the keep-alive id.
        jsonx.decodeFromString<JsonObject>(message.value).let { msg ->
          if ("serviceType" in msg) {
            "${msg["serviceType"]?.getShortClassName()}.${msg["method"]?.asString() ?: msg["callId"]?.getCallId()}"
          } else if ("pluginParams" in msg) {
            "@RPC @ ${msg["pluginParams"]!!.jsonObject["-32764"]?.getShortClassName()}.${
              msg["pluginParams"]!!.jsonObject["-32765"]?.getCallId()
            }"
          } else {
            msg["type"]?.asString() ?: ""
          }
        }
      }.onFailure {
        // Cancellation is rethrown so that runCatching doesn't swallow it. Other failures are
        // logged, and the message is not counted.
        if (it is CancellationException) throw it
        Logger.error("Failed to parse '${message.value}': ${it.message}")
      }.getOrNull()?.let {
        // The size is the string length in UTF-16 chars, not encoded bytes.
        logChannel.send(it to message.value.length)
      }
    }
  }

  private fun JsonElement.asString() = jsonPrimitive.content

  private fun JsonElement.getShortClassName() = asString().substringAfterLast('.')

  /**
   * "x:y:z" gives "y"; a value without ':' is returned whole.
   */
  private fun JsonElement.getCallId() = asString().split(':').getOrNull(1) ?: asString()

  private val Long.bytes get() = this.humanFileSize(if (this < 1024) 0 else 1)
}
