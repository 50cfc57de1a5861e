/*
 * Delays messages by a latency taken from internal settings before a receiver sees them. Each send
 * reads the current delay: with none, the element goes straight to the output channel; otherwise
 * it is queued with a deadline. A coroutine launched at construction drains that queue in order,
 * waits out each deadline and forwards the element to the output that receive and tryReceive read.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class DelayingChannel<T>(id: String,
                                  private val clock: TimeSource,
                                  private val settingsFlow: StateFlow<SelfSettings>,
                                  private val scope: CoroutineScope) {
  private data class TimedMessage<T>(val deliverAt: TimeMark, val data: T)

  private val intermediateChannel: Channel<TimedMessage<T>> = Channel(Channel.UNLIMITED)
  private val outputChannel: Channel<T> = Channel(Channel.UNLIMITED)

  init {
    /**
     * Must follow both channel initializers, since the launched consumer uses them.
     */
    consumeDelayChannel("$id input", intermediateChannel, sink = { outputChannel.send(it) })
  }

  private val delay: Duration
    get() {
      val internal = settingsFlow.value.internal
      // Read on every send, so a settings change affects the next message.
      return if (internal.enabled) internal.additionalNetworkLatency else Duration.ZERO
    }

  suspend fun send(elem: T) {
    val latency = delay
    // Bypassing the queue lets such a message overtake earlier ones still waiting there.
    if (latency <= Duration.ZERO) {
      outputChannel.send(elem)
    } else {
      intermediateChannel.send(TimedMessage(clock.markNow() + latency, elem))
    }
  }

  suspend fun receive(): T {
    return outputChannel.receive()
  }

  fun tryReceive(): T? {
    return outputChannel.tryReceive().getOrNull()
  }

  // asynchronous consuming from the channel with processing each element in `sink`
  private fun <T> consumeDelayChannel(id: String, channel: ReceiveChannel<TimedMessage<T>>, onDone: suspend () -> Unit = {}, sink: suspend (T) -> Unit) {
    scope.launch(CoroutineName("$id delaying channel consumer")) {
      channel.consume {
        for (message in this) {
          // A deadline 200 ms ahead gives an elapsedNow of -200 ms, so the consumer sleeps 200 ms;
          // a passed deadline gives no sleep.
          val sleepTime = -message.deliverAt.elapsedNow()
          if (sleepTime > Duration.ZERO) {
            delay(sleepTime)
          }
          try {
            sink(message.data)
          } catch (t: Throwable) {
            Logger.error(t, "Exception in $id delay channel")
          }
        }
      }
      onDone()
    }
  }

}
