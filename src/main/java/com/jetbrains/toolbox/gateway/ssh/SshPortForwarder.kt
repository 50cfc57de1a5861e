package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.app.daemon.openssh.SshError
import com.jetbrains.app.daemon.openssh.SshProcess
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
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
          // Read timeout of 30 s on the returned socket; connect itself has no timeout here.
          soTimeout = 30000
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
