package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.app.daemon.openssh.SshError
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketException
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds

/**
 * Pause before each retry is this value doubled per attempt: 2 s, then 4 s, then 8 s.
 */
private const val ESTABLISH_CONNECTION_RETRY_INTERVAL_MS = 100L

internal suspend fun createSocketOverProxy(sshProcess: SshProcess, localAddress: InetAddress, remoteAddress: InetAddress, remotePort: Int): Socket {
  // Only works when the SSH process was started with dynamic (SOCKS) forwarding.
  val dynamicProxy = sshProcess.dynamicForwardingPort ?: throw IllegalStateException("The SSH process doesn't allocate dynamic proxy port")
  val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(localAddress, dynamicProxy))
  return createSocketOverProxyRetryWithFastReturn(sshProcess, proxy, remoteAddress, remotePort, dynamicProxy)
         ?: throw IllegalStateException(
           "Failed to connect to ${remoteAddress.hostAddress}:${remotePort} via ${dynamicProxy} dynamic proxy. process_alive=${
             !sshProcess.isFinished
           }")
}

/**
 * Tries to open a socket through the SOCKS proxy with exponential backoff.
 * Returns null as soon as the SSH process is finished or reported a fatal error.
 */
private suspend fun createSocketOverProxyRetryWithFastReturn(sshProcess: SshProcess,
                                                             proxy: Proxy,
                                                             remoteAddress: InetAddress,
                                                             remotePort: Int,
                                                             dynamicProxy: Int): Socket? {
  val attempts = 3
  val initialDelay = 2.seconds

  repeat(attempts) { attempt ->
    try {
      // Checked before every attempt, so a dead process ends retrying at once.
      if (sshProcess.isFinished) return null

      // stop retrying if the process reported a fatal error
      if (sshProcess.errors.value.any { it == SshError.ForwardingProhibited || it is SshError.HostKeyVerificationFailed }) return null

      val socket = try {
        Socket(proxy).apply {
          // No read timeout on the returned socket, so idle long-lived streams stay open; connect itself has no timeout here.
          soTimeout = 0
          connect(InetSocketAddress(remoteAddress, remotePort))
        }
      }
      catch (t: Throwable) {
        Logger.info(t,
          "Failed to connect to ${remoteAddress.hostAddress}:${remotePort} via ${dynamicProxy} dynamic proxy. process_alive=${
            !sshProcess.isFinished
          }, attempt=${attempt + 1}"
        )
        // A failed connect becomes null so the loop retries.
        null
      }
      if (socket != null) return socket
    }
    catch (e: Exception) {
      // Rethrows if the coroutine was cancelled; any other exception falls through to the next
      // attempt.
      currentCoroutineContext().ensureActive()
    }

    delay(initialDelay * 2.0.pow(attempt))
  }
  return null
}

/** Reaches ports of the host through the dynamic (SOCKS) forward of an `ssh` process. */
object SshPortForwarder {
  /**
   * The agent's RPC port on the host; each connection sends [authToken] as its first line, which the agent checks
   * before it speaks.
   */
  fun forwardAgentConnection(
    localAddress: InetAddress,
    remoteAddress: InetAddress,
    remotePort: Int,
    authToken: String,
    sshProcess: SshProcess,
    scope: CoroutineScope,
  ): AgentConnectionHandle = object : AgentConnectionHandle {
    private val sockets = CopyOnWriteArrayList<Socket>()

    override suspend fun getAgentConnection(): AgentConnection {
      val socket = createSocketOverProxy(sshProcess, localAddress, remoteAddress, remotePort).also { sockets += it }
      withContext(Dispatchers.IO) { socket.getOutputStream().apply { write("$authToken\n".toByteArray()); flush() } }
      // The connection ends with the agent's scope.
      scope.coroutineContext[Job]?.invokeOnCompletion { socket.close() }
      return object : AgentConnection {
        override val input: InputStream = socket.getInputStream()
        override val output: OutputStream = socket.getOutputStream()
      }
    }

    override fun close() = sockets.forEach { it.close() }
  }

  /** A local port on [localAddress] whose connections are carried to [remoteAddress]:[remotePort] of the host. */
  fun forwardPort(
    localAddress: InetAddress,
    remoteAddress: InetAddress,
    remotePort: Int,
    sshProcess: SshProcess,
    scope: CoroutineScope,
  ): ForwardedConnectionHandle {
    val server = ServerSocket(0, 50, localAddress)
    val job = scope.launch(Dispatchers.IO) {
      launch { try { awaitCancellation() } finally { server.close() } }
      while (isActive) {
        // Closing the forward closes the server under a waiting accept: that ends the loop, it is no failure.
        val local = try { runInterruptible { server.accept() } } catch (e: SocketException) { if (server.isClosed) break else throw e }
        launch {
          try {
            local.use {
              createSocketOverProxy(sshProcess, InetAddress.getLoopbackAddress(), remoteAddress, remotePort).use { remote ->
                coroutineScope {
                  launch { runInterruptible { local.getInputStream().copyTo(remote.getOutputStream()) }; remote.shutdownOutput() }
                  runInterruptible { remote.getInputStream().copyTo(local.getOutputStream()) }
                }
              }
            }
          } catch (e: IOException) {
            Logger.debug(e, "Forwarded connection to ${remoteAddress.hostAddress}:$remotePort ended")
          } catch (e: IllegalStateException) {
            Logger.debug(e, "Forwarded connection to ${remoteAddress.hostAddress}:$remotePort ended")
          }
        }
      }
    }
    job.invokeOnCompletion { server.close() }
    return object : ForwardedConnectionHandle {
      override val localPort: Int = server.localPort
      override fun close() { job.cancel(); server.close() }
    }
  }
}
