/*
 * Runs a handshake over the process's reader and writer, and lets it ask the user through dialogs
 * about concurrent connections. Unless the handshake fails, connect builds the transport and RPC
 * client inside the environment connection scope. It then suspends until that client has
 * connected, receiving it through a deferred. When the connection's work ends, the environment
 * scope is cancelled, and a failure is passed on as the cause.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.rpc.krpc.ToolboxKrpcClientImpl
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.rpc.krpc.rpcClientConfig
import kotlinx.rpc.krpc.serialization.json.json
import org.tinylog.kotlin.Logger

class RemoteToolboxClientImpl(
  private val process: RemoteToolboxProcess,
  private val supportsRedeploy: Boolean,
  private val handshakeProcedure: HandshakeProcedure,
  private val exitTrigger: ExitTrigger,
  private val logMetrics: Boolean,
  private val selfSettings: StateFlow<SelfSettings>,
  private val dialogManager: DialogManager,
  private val clock: Clock,
  private val backgroundTaskScheduler: BackgroundTaskScheduler,
  private val environmentConnectionScope: CoroutineScope,
) : RemoteToolboxClient {
  override suspend fun connect(): RpcConnectionResult {
    // Answers the handshake's questions with dialogs; a null identity is shown as an empty string.
    val decisions = object : ClientDecisions {
      override suspend fun shouldKickUsersAndConnect(userIdentity: String?): Boolean {
        return dialogManager.showConcurrentConnectionDialog(process.address, userIdentity.orEmpty())
      }

      override suspend fun shouldCloseAgentAndRedeploy(concurrentUserIdentity: String?): Boolean {
        return dialogManager.showShouldQuitServerWithConcurrentConnectionDialog(process.address, concurrentUserIdentity.orEmpty())
      }
    }
    val handshakeResult = handshakeProcedure.clientPart(process.reader, process.writer, decisions, supportsRedeploy)

    // A failed handshake is returned without starting any transport; every other result goes on to
    // connect.
    return when (handshakeResult) {
      is HandshakeResult.Failed -> RpcConnectionResult.Failure(handshakeResult)
      else -> {
        // The deferred is a child of the caller's job, so cancelling the caller also cancels the
        // wait below.
        val deferredClient = CompletableDeferred<ToolboxKrpcClientImpl>(currentCoroutineContext().job)

        environmentConnectionScope.launch {
          try {
            // coroutineScope returns only when all work started in this scope has finished, so it
            // outlasts the successful connect.
            coroutineScope {
              val transport = RemoteToolboxStreamTransportImpl(
                process,
                this,
                selfSettings,
                backgroundTaskScheduler,
                clock
              ).getTransport(logMetrics)

              val toolboxRpcClient = ToolboxKrpcClientImpl(
                rpcClientConfig,
                process.address,
                exitTrigger,
                connectionScope = this,
                clock = clock,
                transport = transport
              )

              toolboxRpcClient.connect()
              deferredClient.complete(toolboxRpcClient)
            }
          }
          catch (e: Exception) {
            // Rethrows if this coroutine was itself cancelled, so an outside cancellation skips
            // the failure handling below.
            currentCoroutineContext().ensureActive()
            val failure = CancellationException(e.message, e)
            // Makes the await below throw, with the failure as its cause, instead of suspending
            // forever when connecting fails.
            deferredClient.cancel(failure)
            // The connection's scope ends with the failure as its cause, which tells a made connection why it ended.
            environmentConnectionScope.cancel(failure)

            Logger.warn(e, "Connection finished exceptionally")
          }
          finally {
            // Runs on every exit, including normal completion, so the environment scope never
            // outlives the connection; after a failure, the earlier cancel has already set the
            // cause.
            environmentConnectionScope.cancel("RPC connection finished")
          }
        }

        // Returns once the client's own connect has finished, while the connection keeps running
        // in the environment scope.
        RpcConnectionResult.Success(deferredClient.await())
      }
    }
  }

  private val rpcClientConfig = rpcClientConfig {
    serialization {
      json()
    }

    connector {
      // Each call gets a buffer of five, and calls themselves have no timeout.
      perCallBufferSize = 5
      // Timeout for session initialization after the call and before returning the data
      waitTimeout = 20.seconds
      callTimeout = Duration.INFINITE
    }
  }
}
