/*
 * Carries kRPC string messages over the line-based reader and writer of a remote process. A reader
 * daemon thread joins lines prefixed "RPC " until one prefixed "RPC _END " arrives, then queues
 * the joined text as one message. A writer daemon thread takes queued strings and writes them out
 * as 32 KiB "RPC " lines. start() races both threads with select, so the transport job ends with
 * whichever thread finishes first, and any failure is rethrown as RpcTransportException. receive()
 * records the last message and its time, and a background task reads these to warn when no message
 * has come in for over 10 seconds.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.settings.SelfSettings
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.EOFException
import java.util.concurrent.CancellationException
import kotlin.Result
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.selects.select
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.KrpcTransportMessage
import org.tinylog.kotlin.Logger

class RemoteToolboxStreamTransportImpl(
  private val remoteToolboxProcess: RemoteToolboxProcess,
  private val connectionScope: CoroutineScope,
  settingsFlow: StateFlow<SelfSettings>,
  backgroundTaskScheduler: BackgroundTaskScheduler,
  clock: Clock,
  onReceive: suspend (KrpcTransportMessage) -> Unit = {},
) : RemoteToolboxStreamTransport {
  private val reader: BufferedReader = remoteToolboxProcess.reader
  private val writer: BufferedWriter = remoteToolboxProcess.writer
  val address: String = remoteToolboxProcess.address

  private val _write = DelayingChannel<String>(remoteToolboxProcess.address, TimeSource.Monotonic, settingsFlow, connectionScope)
  private val _incoming = DelayingChannel<KrpcTransportMessage>(remoteToolboxProcess.address, TimeSource.Monotonic, settingsFlow, connectionScope)

  private var lastProcessedMessage: String? = null
  private var lastProcessedMessageTime: Instant = clock.now()

  // start() runs during construction, so both channels and the last-message fields are declared
  // above it and are set before the threads can touch them.
  val transportJob: Job = start()
  val transportContext: CoroutineContext = connectionScope.coroutineContext + transportJob
  val transportScope: CoroutineScope = CoroutineScope(transportContext)

  // select yields the Result of the first worker to return. A failure is logged and rethrown
  // wrapped, which fails the launched job and the transportJob built on it.
  private fun start(): Job = connectionScope.launch {
    select {
      async(Dispatchers.IO) { readCoroutine() }.onAwait { it }
      async(Dispatchers.IO) { writeCoroutine() }.onAwait { it }
    }.onFailure {
      Logger.warn(it, "Transport for address: ${remoteToolboxProcess.address} finished exceptionally")
      throw RpcTransportException(it)
    }
  }

  // Bridges a blocking reader thread to a suspending Result: the coroutine resumes only from
  // finish(), which runs in the thread's finally block.
  private suspend fun readCoroutine(): Result<Unit> = suspendCancellableCoroutine { cont ->
    var exception: Throwable? = null
    val threadName = "${remoteToolboxProcess.address}-reader"

    // If the thread ends while the continuation is still active, nothing cancelled it, so even a
    // plain exit counts as a failure. For example, end of stream resumes with
    // Result.failure(EOFException).
    fun finish() {
      Logger.info("Reader thread for $address finished")
      if (cont.isActive) {
        val e = exception ?: IllegalStateException("Transport finished without a cancellation and an exception")
        exception = e
        cont.resume(Result.failure(e))
      }
      else {
        cont.resume(Result.success(Unit))
      }
    }

    val thread = thread(
      start = true,
      isDaemon = true,
      name = threadName
    ) {
      val buffer = StringBuilder()
      try {
        while (true) {
          val line = reader.readLine() ?: run {
            exception = EOFException("EOF reached while reading from $address")
            break
          }

          if (line.isBlank()) continue

          Logger.debug("Received message, size: ${line.length}")

          // Lines without the prefix are logged and dropped. Because "RPC _END " also starts with
          // "RPC ", the end marker is tested only after this check.
          if (!line.startsWith("RPC ")) {
            Logger.info("Unexpected data received from ${remoteToolboxProcess.address}. " +
                        "Got line '${line}'")
            continue
          }

          // Example: the lines "RPC ab" and then "RPC _END cd" give one message "abcd", and the
          // buffer is cleared for the next one.
          if (line.startsWith("RPC _END ")) {
            buffer.append(line.removePrefix("RPC _END "))
            val s = buffer.toString()
            val msg = KrpcTransportMessage.StringMessage(s)
            // runBlocking lets the plain thread call the suspending send, and the reader waits
            // until send returns.
            runBlocking {
              _incoming.send(msg)
            }

            buffer.clear()
            continue
          } else {
            buffer.append(line.removePrefix("RPC "))
          }
        } //end while true
      }
      catch (e: CancellationException) {
        // This exception is expected, so don't capture it
      }
      catch (e: InterruptedException) {
        // This exception is expected, so don't capture it
      }
      catch (e: Exception) {
        exception = e
        Logger.debug(e, "$threadName finished due to exception")
      }
      finally {
        finish()
      }
    }

    // Cancelling the coroutine interrupts the worker thread. The interruption lands in one of the
    // ignored catch blocks, and finish() still runs.
    cont.invokeOnCancellation {
      thread.interrupt()
    }
  }

  // Mirrors readCoroutine for the outgoing direction. The loop has no normal exit, so it ends only
  // through an exception or an interruption.
  private suspend fun writeCoroutine(): Result<Unit> = suspendCancellableCoroutine { cont ->
    var exception: Throwable? = null
    val threadName = "${remoteToolboxProcess.address}-writer"

    fun finish() {
      Logger.info("Reader thread for $address finished")
      if (cont.isActive) {
        val e = exception ?: IllegalStateException("Transport finished without a cancellation and an exception")
        exception = e
        cont.resume(Result.failure(e))
      }
      else {
        cont.resume(Result.success(Unit))
      }
    }

    val thread = thread(
      start = true,
      isDaemon = true,
      name = threadName
    ) {
      try {
        while (true) {
          val payload = runBlocking {
            _write.receive()
          }
          sendPayload(payload)
        }
      }
      catch (e: CancellationException) {
        // This exception is expected, so don't capture it
      }
      catch (e: InterruptedException) {
        // This exception is expected, so don't capture it
      }
      catch (e: Exception) {
        exception = e
        Logger.info(e, "$threadName finished due to exception")
      }
      finally {
        finish()
      }
    }

    cont.invokeOnCancellation {
      thread.interrupt()
    }
  }

  // Watchdog on the transport scope. Example: if the last message was processed 15 s ago, 15 s >
  // 10 s, so the sanitized message is logged as a warning.
  init {
    transportScope.launch {
      backgroundTaskScheduler.runRepeatingTask(
        relaxedConnectionSchedule = BackgroundTaskScheduler.TaskSchedule.Relaxed(5.seconds, 10.seconds),
        fastConnectionSchedule = BackgroundTaskScheduler.TaskSchedule.Relaxed(10.seconds, 30.seconds),
        initialDelay = 5.seconds
      ) {
        // Nothing is checked until the first message has been received.
        val msg = lastProcessedMessage ?: return@runRepeatingTask
        val processTime = clock.now() - lastProcessedMessageTime
        if (processTime > 10.seconds) {
          val sanitizedMessage = KrpcMessageSanitizer.sanitize(msg)
          Logger.warn(
            "No message processed from $address for 10 seconds. " +
            "Last processed message: $${sanitizedMessage}"
          )
        }
      }
    }
  }

  override val krpcTransport = object : KrpcTransport {
    override val coroutineContext = transportContext
    override suspend fun send(message: KrpcTransportMessage) {
      // The writer thread frames only text, so any other message type fails this check before it
      // is queued.
      check(message is KrpcTransportMessage.StringMessage) { "Only string messages are supported" }
      _write.send(message.value)
    }

    override suspend fun receive(): KrpcTransportMessage {
      val msg = _incoming.receive()
      // onReceive runs before the bookkeeping, so if it throws, this message is not recorded as
      // the last processed one.
      onReceive(msg)
      // The cast relies on the reader thread queuing only StringMessage values.
      val msgVal = (msg as KrpcTransportMessage.StringMessage).value
      lastProcessedMessage = msgVal
      lastProcessedMessageTime = clock.now()
      Logger.trace { "Processing RPC message: ${KrpcMessageSanitizer.sanitize(msgVal)}" }
      return msg
    }
  }

  /** The kRPC transport; with [logMetrics], the size of each message is logged as it passes. */
  fun getTransport(logMetrics: Boolean): KrpcTransport = if (!logMetrics) krpcTransport else object : KrpcTransport by krpcTransport {
    override suspend fun send(message: KrpcTransportMessage) {
      Logger.debug { "RPC message to $address: ${(message as? KrpcTransportMessage.StringMessage)?.value?.length} chars" }
      krpcTransport.send(message)
    }

    override suspend fun receive(): KrpcTransportMessage = krpcTransport.receive().also { message ->
      Logger.debug { "RPC message from $address: ${(message as? KrpcTransportMessage.StringMessage)?.value?.length} chars" }
    }
  }

  // Called only from the writer thread, so whole payloads are written one at a time. Example:
  // 70,000 chars become lines of 32,768, 32,768 and 2,464 chars, and only the last gets "RPC _END
  // ". An empty payload gives no chunks, so nothing is written.
  private fun sendPayload(payload: String) {
    val sb = StringBuilder()
    // Split into 32 KiB lines; the last line carries the end marker
    val partialPayloads = payload.chunked(32 * 1024)
    partialPayloads.forEachIndexed { i, partialPayload ->
      sb.append(if (i == partialPayloads.size - 1) "RPC _END " else "RPC ")
        .append(partialPayload).append('\n')
    }
    // All lines of the payload are built into one string first and flushed together.
    writer.write(sb.toString())
    writer.flush()
  }
}
