/*
 * Runs the client side of a kRPC connection to a remote environment. connect opens a
 * ControlService, keeps a one-second keepalive exchange going, records why the server disconnects
 * and forwards the server's structured log lines to the local logger. All background work runs
 * under one supervisor job, and both deferred results are tied to that job. A callback registered
 * with the exit trigger tells the server the client is leaving, and it is unregistered when the
 * job completes.
 */
package com.jetbrains.toolbox.rpc.krpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.internal.ClientDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.internal.ControlService
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.logs.LogService
import com.jetbrains.toolbox.common.logging.StructuredLogging
import com.jetbrains.toolbox.rpc.KeepaliveResult
import com.jetbrains.toolbox.rpc.KeepaliveTimeoutException
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.rpc.checkKeepalive
import com.jetbrains.toolbox.rpc.tickerFlow

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.map
import kotlinx.rpc.withService
import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.client.InitializedKrpcClient

import org.tinylog.kotlin.Logger

class ToolboxKrpcClientImpl(
    config: KrpcConfig.Client,
    private val environmentId: String,
    private val exitTrigger: ExitTrigger,
    private val keepaliveTimeout: Duration = 20.seconds,
    private val clock: Clock,
    connectionScope: CoroutineScope,
    transport: KrpcTransport
) : InitializedKrpcClient(
    config = config,
    transport = transport
), ToolboxKrpcClient {

    /**
     * The SupervisorJob sits under the connection scope's job, so one failing child, such as the
     * keepalive watcher throwing on timeout, does not cancel its siblings, while cancelling the
     * scope still cancels them all.
     */
    override val coroutineContext: CoroutineContext =
        connectionScope.coroutineContext + SupervisorJob(connectionScope.coroutineContext.job)
    private val rpcContext = coroutineContext
    private val rpcJob = coroutineContext.job
    /**
     * This is parented to rpcJob, so an await on it is cancelled along with the connection instead
     * of hanging.
     */
    private val keepaliveResultDeferred: CompletableDeferred<KeepaliveResult> = CompletableDeferred(rpcJob)
    override val serverDisconnectReason: CompletableDeferred<ServerDisconnectReason> = CompletableDeferred(rpcJob)

    suspend fun connect() {
        // It is registered before the first service call, so an exit during setup still sends the
        // disconnect.
        exitTrigger.beforeExit(this::exitTriggerCallback)
        rpcJob.invokeOnCompletion {
            exitTrigger.unregisterBeforeExitCallback(this::exitTriggerCallback)
        }

        val service = withService<ControlService>()

        // Every keepalive reply from the server is turned into the local time it arrived at
        val serverKeepaliveFlow = service.keepalive(tickerFlow(1.seconds)).map { clock.now() }
        launch {
            keepaliveResultDeferred.complete(checkKeepalive(serverKeepaliveFlow, clock, keepaliveTimeout))
        }
        // Waits for the server's disconnect reason, publishes it, then acknowledges receipt to the
        // server.
        launch {
            serverDisconnectReason.complete(withService<ControlService>().getServerDisconnectReason())
            withService<ControlService>().serverReasonReceived()
        }

        launch {
            // Only a Timeout result ends the connection here. For example, a last ping at
            // 12:00:00.000 checked at 12:00:21.500 logs "21500 millis ago".
            when (val r = keepaliveResultDeferred.await()) {
                is KeepaliveResult.Timeout -> {
                    val lastServerPing = r.lastPing
                    if (lastServerPing != null) {
                        val diff = clock.now() - lastServerPing
                        Logger.info("Client finished connection due to timeout. Last server ping received ${diff.inWholeMilliseconds} millis ago")
                    } else {
                        Logger.info("Client finished connection due to timeout. No ping received from the server")
                    }
                    throw KeepaliveTimeoutException(lastServerPing)
                }
                else -> Unit
            }
        }
        // Suspends connect until the server reports that its services are registered. The
        // keepalive watchers above are already running, so a silent server is still detected
        // during this wait.
        withService<ControlService>().awaitServicesRegistered()

        launch {
            val logFlow = withService<LogService>().getLogs()
            try {
                logFlow.collect { log ->
                    if (!StructuredLogging.tryLogFromStructuredLoggingOutput(
                            log,
                            environmentId
                        )
                    ) Logger.error("Unable to parse remote structured logging line: $log")
                }
            } catch (ce: Exception) {
                // Cancellation is the normal way collection stops when the connection ends, so
                // only other failures are logged.
                if (ce !is CancellationException) Logger.warn(ce, "Log collection from remote environment finished exceptionally")
            }
        }
    }

    /**
     * The exit trigger invokes this before the process exits, telling the server that the client
     * itself chose to disconnect.
     */
    private suspend fun exitTriggerCallback() {
        withService<ControlService>().sendClientDisconnect(ClientDisconnectReason.CLIENT_EXIT)
    }

}
