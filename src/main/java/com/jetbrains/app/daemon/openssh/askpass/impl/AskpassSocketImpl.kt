/*
 * Serves askpass requests over a Unix domain socket. A non-blocking selector loop accepts
 * connections, reads each message, splits it into a session id and a prompt, and emits it into a
 * flow. The collector asks the AskpassHandler for an answer, stores it in a map shared with the
 * loop, and re-registers the connection for writing. The loop then writes any stored answer and
 * closes the connection. run creates the socket and suspends until it is cancelled or fails.
 */
package com.jetbrains.app.daemon.openssh.askpass.impl

import com.jetbrains.app.daemon.openssh.askpass.AskpassHandler
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.trace
import com.jetbrains.app.logger.warn
import com.jetbrains.app.os.Os

import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.channels.spi.SelectorProvider
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ConcurrentHashMap

import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.setPosixFilePermissions
import kotlin.text.Charsets
import kotlin.uuid.Uuid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Server socket accepting connections from the askpass scripts
 */
class AskpassSocketImpl(private val askpassHandler: AskpassHandler, val socketPath: Path) {

  /**
   * A message is accepted only if this random per-instance string occurs exactly once in it,
   * between the session id and the prompt.
   */
  val separator = Uuid.random().toString()

  /**
   * Answers waiting to be written, keyed by connection. handleInputRequest fills it on
   * Dispatchers.Default and the selector loop drains it, so it must be a concurrent map.
   */
  private val answers = ConcurrentHashMap<SocketChannel, String>()

  private fun initSocket(): ServerSocketChannel {
    socketPath.createParentDirectories()
    // Binding to a path where a socket file already exists would fail, so a leftover file is
    // removed first.
    if (socketPath.exists()) {
      socketPath.deleteExisting()
    }

    val selector = SelectorProvider.provider()
    val channel = selector.openServerSocketChannel(StandardProtocolFamily.UNIX)
    channel.configureBlocking(false)
    val socket = channel.bind(UnixDomainSocketAddress.of(socketPath))

    // Limits the socket file to its owner, so only that user's processes can connect.
    if (Os.isUnix()) {
      val perms = PosixFilePermissions.fromString("rwx------")
      socketPath.setPosixFilePermissions(perms)
    }

    Logger.debug("Server socket channel created for $socketPath")
    return socket
  }

  private data class RequestInput(
    val conn: SocketChannel, val sessionId: String, val full: String, val prompt: String
  )

  suspend fun run() = withContext(Dispatchers.IO) {
    val socket = initSocket()
    val selector = Selector.open()
    socket.register(selector, SelectionKey.OP_ACCEPT)
    try {
      handleSocket(socket, selector)
        .buffer(10)
        .collect {
          handleInputRequest(selector = selector, requestInput = it)
        }
    }
    catch (e: Exception) {
      // When the coroutine was cancelled, this rethrows, so cancellation is not logged as an
      // error.
      currentCoroutineContext().ensureActive()
      Logger.error("Error in askpass socket processing", e)
    }
    finally {
      selector.close()
      socket.close()
    }
  }

  private fun handleSocket(
    socket: ServerSocketChannel,
    selector: Selector,
  ): Flow<RequestInput> = channelFlow {
    withContext(Dispatchers.IO) {
      val readBuffer = ByteBuffer.allocate(16 * 1024)
      while (currentCoroutineContext().isActive) {
        Logger.trace("Going to select $socketPath")
        // The 2-second timeout makes the loop recheck isActive even when no connection activity
        // arrives.
        val selected = selector.select(2000)
        if (selected <= 0) continue

        val selectedKeys = selector.selectedKeys()
        val keyIterator = selectedKeys.iterator()
        while (keyIterator.hasNext()) {
          val key = keyIterator.next()
          // Removing the key keeps it from being handled again on the next select.
          keyIterator.remove()
          if (!key.isValid) continue

          if (key.isAcceptable) {
            val accepted = socket.accept()
            Logger.info("Accepted connection")
            accepted.configureBlocking(false)
            accepted.register(selector, SelectionKey.OP_READ)
          }
          if (key.isReadable) {
            val conn = key.channel() as SocketChannel
            Logger.info("Started reading")

            readBuffer.clear()
            // the channel is non-blocking, so poll it until some data has arrived and nothing more is pending
            val readTimedOut = try {
              withTimeoutOrNull(1000L) {
                // Keeps reading while data arrives, or while nothing has come yet. It stops once a
                // read after data returns 0 or -1. A client that closes without sending anything
                // loops until the 1000 ms timeout. Whatever was read by then is still parsed.
                while (conn.read(readBuffer) > 0 || readBuffer.position() == 0) {
                  delay(10)
                }
                false
              } ?: true
            }
            catch (e: IOException) {
              Logger.warn("Failed to read prompt: ${e.message}")
              conn.close()
              continue
            }
            Logger.info("Finished reading, timed out: $readTimedOut")

            val length = readBuffer.position()
            val fullPrompt = StandardCharsets.UTF_8.decode(readBuffer.flip()).toString()
            Logger.debug("Got prompt of length $length:\n$fullPrompt")
            // For example, "s1" + separator + "Password:" gives ["s1", "Password:"]. A message
            // with no separator or two separators gives one or three parts and is dropped.
            val parts = fullPrompt.split(separator)
            if (parts.size != 2) {
              Logger.warn("Got incorrect prompt: $fullPrompt")
              conn.close()
              continue
            }
            val (sessionId, prompt) = parts

            // send suspends while the flow buffer is full, which pauses accepting and reading.
            RequestInput(conn, sessionId, fullPrompt, prompt).also { send(it) }
          }
          if (key.isWritable) {
            val conn = key.channel() as SocketChannel

            try {
              // With no stored answer, because the handler returned null, nothing is written and
              // the client only sees the connection close.
              answers[conn]?.let { answer ->
                val buf = ByteBuffer.wrap(answer.toByteArray(Charsets.UTF_8))
                while (buf.hasRemaining()) {
                  conn.write(buf)
                }
              }
            }
            catch (e: IOException) {
              Logger.warn("Failed to write answer: ${e.message}")
            }
            answers.remove(conn)
            conn.close()
          }
        }
      }
    }
  }

  private suspend fun handleInputRequest(selector: Selector, requestInput: RequestInput) {
    val (conn, sessionId, fullPrompt, prompt) = requestInput
    withContext(Dispatchers.Default) {
      val answer = askpassHandler.handleAskpass(sessionId, prompt)
      if (answer != null) {
        answers[conn] = answer
      }
      else {
        Logger.warn("Unhandled prompt:\n$fullPrompt")
      }
      // Registering again on the same selector replaces OP_READ with OP_WRITE. The selector loop
      // then writes the answer on its next select.
      conn.register(selector, SelectionKey.OP_WRITE)
    }
  }
}
