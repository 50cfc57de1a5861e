/*
 * Accepts remote Toolbox connections, runs a handshake for each and keeps one live kRPC server at
 * a time, replacing the old one when a new handshake succeeds. serve holds the mutex while it runs
 * the handshake, tells the previous server to quit, cancels its job and launches a coroutine in
 * outerScope for the new connection. That coroutine builds the transport and server, records them
 * as the current connection and then waits until it is cancelled. When the newest connection ends,
 * its completion handler clears the slot and starts the idle timeout, which exits the process
 * unless a later successful handshake cancels it.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.rpc.krpc.ToolboxKrpcServer
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.krpc.rpcServerConfig
import kotlinx.rpc.krpc.serialization.json.json
import org.tinylog.kotlin.Logger

/**
 * Implementation of [RemoteToolboxServer] that holds at most one [RemoteToolboxProcess] at a time.
 * If a second connection is made, the first one automatically disconnects and is removed.
 */
class RemoteToolboxServerImpl(
  private val krpcFactories: List<ToolboxRPCFactory<*>>,
  private val handshakeProcedure: HandshakeProcedure,
  private val exitTrigger: ExitTrigger,
  private val outerScope: CoroutineScope,
  private val selfSettings: StateFlow<SelfSettings>,
  private val clock: Clock,
  private val backgroundTaskScheduler: BackgroundTaskScheduler,
  private val keepaliveTimeout: Duration = 29.seconds,
) : RemoteToolboxServer {


  /**
   * Guards currentConnection, latestConnectionJob and idleTimeoutJob, so serve and the completion
   * cleanup of a finished connection never interleave.
   */
  private val connectionMutex = Mutex()
  /**
   * Pending idle-exit job. It is null when no timer is running or when the timeout is INFINITE.
   */
  private var idleTimeoutJob: Job? = null
  private var currentConnection: CurrentConnection? = null
  /**
   * Job returned by the most recent successful serve. The completion handler compares against it
   * by identity.
   */
  private var latestConnectionJob: Job? = null


  /**
   * Pairs a server with the coroutine job hosting it. This lets serve notify the old client first
   * and only then cancel the job.
   */
  private class CurrentConnection(
    private val krpcServer: ToolboxKrpcServer,
    private val connectionJob: Job,
  ) {
    fun cancel(reason: String) = connectionJob.cancel(reason)
    fun quitServer(reason: ServerDisconnectReason) = krpcServer.serverQuit.complete(reason)
    suspend fun waitUntilReasonReceived(timeout: Duration) = krpcServer.waitUntilReasonReceived(timeout)
    fun isActive() = connectionJob.isActive
  }

  /**
   * Any earlier timer is cancelled first, so at most one exit countdown is pending. For example, a
   * 5-minute setting delays 5 minutes and then calls exit. Zero or a negative value exits at once.
   * cancelIdleTimeout stops the delay before exit runs.
   */
  private fun startIdleTimeout() {
    idleTimeoutJob?.cancel("Starting new idle timeout")
    idleTimeoutJob = null
    val timeout = selfSettings.value.internal.agentIdleTimeout
    if (timeout == Duration.INFINITE) {
      Logger.info("Agent idle timeout disabled (INFINITE)")
      return
    }
    if (timeout <= Duration.ZERO) {
      Logger.info("Agent idle timeout is zero, exiting immediately")
      idleTimeoutJob = outerScope.launch {
        exitTrigger.exit("Idle timeout: immediate exit (timeout=$timeout)")
      }
    }
    else {
      Logger.info("Starting agent idle timeout: $timeout")
      idleTimeoutJob = outerScope.launch {
        delay(timeout)
        Logger.info("Agent idle timeout expired after $timeout, triggering exit")
        exitTrigger.exit("Idle timeout expired after $timeout")
      }
    }
  }

  private fun cancelIdleTimeout() {
    idleTimeoutJob?.let { job ->
      if (job.isActive) {
        Logger.info("Cancelling agent idle timeout due to new connection")
        job.cancel("New connection established")
      }
    }
    idleTimeoutJob = null
  }

  /**
   * Returns null when the handshake fails, otherwise the job of the new connection coroutine. The
   * last handshake argument reports whether a live connection already exists.
   */
  override suspend fun serve(process: RemoteToolboxProcess): Job? {
    return connectionMutex.withLock {

      Logger.info("Serving ${process.address} with ${krpcFactories.size} RPCs, namely: ${krpcFactories.mapNotNull { it.clazz.simpleName }}")

      val res = handshakeProcedure.serverPart(process.reader, process.writer, false, currentConnection?.isActive() ?: false)
      Logger.info("Handshake result: $res")

      if (res == HandshakeResult.Success) {
        cancelIdleTimeout()
        // The old server gets the disconnect reason and up to 10 seconds to deliver it. Its job is
        // cancelled only afterwards, so the old client learns why it was dropped before teardown.
        currentConnection?.quitServer(ServerDisconnectReason.OTHER_CLIENT_REQUEST)
        currentConnection?.waitUntilReasonReceived(10.seconds)
      }
      else {
        Logger.warn("Handshake with host: ${process.address} failed: ${res.retrieveErrorMessage()}")

        // A failed handshake with redeploy set still notifies the old client, then shuts down the
        // whole process.
        if (res is HandshakeResult.ClientFailure && res.redeploy) {
          Logger.info("Remote client requested server quit.")
          currentConnection?.quitServer(ServerDisconnectReason.OTHER_CLIENT_REQUEST)
          currentConnection?.waitUntilReasonReceived(10.seconds)
          exitTrigger.exit("Requested by RPC client")
        }
        return@withLock null
      }

      currentConnection?.cancel("Requested by RPC client")

      outerScope.launch {
        // This is the Job of this launched coroutine, the same object that also() stores in
        // latestConnectionJob.
        val connectionJob = currentCoroutineContext().job
        // The completion handler cannot suspend, so it launches a coroutine to take the mutex. It
        // clears the slot only if this is the latest served connection and the stored connection is
        // inactive, so a superseded connection's completion leaves a newer one in place.
        connectionJob.invokeOnCompletion {
          outerScope.launch {
            connectionMutex.withLock {
              if (connectionJob === latestConnectionJob && currentConnection?.isActive() == false) {
                currentConnection = null
                startIdleTimeout()
              }
            }
          }
        }

        try {
          // Transport, server and quit-listener are children of this scope, so cancelling
          // connectionJob tears them all down together.
          coroutineScope {
            Logger.info("Constructing stream transport for ${process.address}")
            val transport = RemoteToolboxStreamTransportImpl(process, this, selfSettings, backgroundTaskScheduler, clock)
            Logger.info("Constructing kRPC server for ${process.address}")
            val server = ToolboxKrpcServer(rpcServerConfig, transport, krpcFactories, exitTrigger, clock, keepaliveTimeout, this)
            Logger.info("Starting RPC server for ${transport.address}")

            server.start()
            Logger.info("Started RPC server for ${transport.address}")

            launch {
              val clientQuitRequestReason = server.quit.await()
              Logger.info("Client sent quit reason: $clientQuitRequestReason")
            }

            // Assigned only after start returns. If construction or start throws, the slot keeps
            // its previous value.
            currentConnection = CurrentConnection(server, connectionJob)

            try {
              // Suspends until the job is cancelled by a newer serve or by outerScope. The catch
              // closes the server and rethrows, so cancellation still propagates.
              awaitCancellation()
            }
            catch (e: Throwable) {
              server.close()
              throw e
            }
          }
        }
        catch (e: Exception) {
          // Cancellation is also an Exception and lands here. ensureActive rethrows it when the
          // job was cancelled, so only failures of a still-active connection are logged as
          // warnings.
          currentCoroutineContext().ensureActive()

          Logger.warn(e, "Connection finished exceptionally")
        }
      }.also { latestConnectionJob = it }
    }
  }

  /**
   * One config is shared by every connection's server: JSON serialization, 5 buffered messages per
   * call, a 20-second wait timeout and no per-call timeout.
   */
  private val rpcServerConfig: KrpcConfig.Server = rpcServerConfig {
    serialization { json() }
    connector {
      perCallBufferSize = 5
      waitTimeout = 20.seconds
      callTimeout = Duration.INFINITE
    }
  }
}
