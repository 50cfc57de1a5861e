/*
 * Runs a kRPC server for one client connection, first exposing only a control service and
 * registering the factory services once the client binds through it. Completable deferreds shared
 * with the inner control service coordinate the handshake. awaitServicesRegistered unblocks start,
 * keepalive hands over the ping flow watched by the init coroutine, and serverQuit, quit and
 * reasonReceived carry disconnect reasons both ways. Nothing beyond the control service is
 * registered until start runs.
 */
package com.jetbrains.toolbox.rpc.krpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.internal.ClientDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.internal.ControlService
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.rpc.KeepaliveResult
import com.jetbrains.toolbox.rpc.KeepaliveTimeoutException
import com.jetbrains.toolbox.rpc.RemoteToolboxStreamTransport
import com.jetbrains.toolbox.rpc.ToolboxRPCFactory
import com.jetbrains.toolbox.rpc.checkKeepalive
import com.jetbrains.toolbox.rpc.tickerFlow
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.registerService
import kotlinx.rpc.krpc.server.KrpcServer
import org.tinylog.kotlin.Logger

class ToolboxKrpcServer(
    rpcServerConfig: KrpcConfig.Server,
    transport: RemoteToolboxStreamTransport,
    private val rpcFactories: List<ToolboxRPCFactory<*>>,
    private val exitTrigger: ExitTrigger,
    private val clock: Clock,
    private val keepaliveTimeout: Duration,
    connectionScope: CoroutineScope,
) : KrpcServer(
    rpcServerConfig,
    transport.krpcTransport,
), CoroutineScope {

    /**
     * Because the job is a supervisor child of the connection's job, a failing launched coroutine
     * does not cancel its siblings, while cancelling the connection scope cancels this server.
     */
    override val coroutineContext = connectionScope.coroutineContext + SupervisorJob(connectionScope.coroutineContext.job)

    private val rpcJob = coroutineContext.job

    /**
     * Each deferred is created as a child of rpcJob, so cancelling the server cancels any await
     * still pending on it.
     */
    private val clientBound = CompletableDeferred<Unit>(rpcJob)

    private val servicesRegistered = CompletableDeferred<List<String>>(rpcJob)

    private val keepaliveResultDeferred = CompletableDeferred<KeepaliveResult>(rpcJob)

    private val clientTimeoutFlowDeferred = CompletableDeferred<Flow<Instant>>(rpcJob)

    val serverQuit = CompletableDeferred<ServerDisconnectReason>(rpcJob)

    val reasonReceived = CompletableDeferred<Unit>(rpcJob)

    val quit = CompletableDeferred<ClientDisconnectReason>(rpcJob)

    init {
        exitTrigger.beforeExit(::beforeExitCallback)
        // Unregisters the same bound callback once the server's job finishes, so a later exit does
        // not wait on a finished connection.
        rpcJob.invokeOnCompletion { exitTrigger.unregisterBeforeExitCallback(::beforeExitCallback) }

        launch {
            // If the client never calls keepalive within keepaliveTimeout, the result is a timeout
            // with no last ping.
            val registeredKeepaliveFlow = withTimeoutOrNull(keepaliveTimeout) {
                clientTimeoutFlowDeferred.await()
            }
            if (null == registeredKeepaliveFlow) {
                keepaliveResultDeferred.complete(KeepaliveResult.Timeout(null))
                return@launch
            }

            val keepaliveResult = checkKeepalive(registeredKeepaliveFlow, clock, keepaliveTimeout)
            keepaliveResultDeferred.complete(keepaliveResult)
        }
    }

    /**
     * Returns when the client acknowledges or when the timeout passes; withTimeoutOrNull yields
     * null on timeout instead of throwing.
     */
    suspend fun waitUntilReasonReceived(timeout: Duration) {
        try {
            withTimeoutOrNull(timeout) {
                reasonReceived.await()
            }
        } catch (e: CancellationException) {
            // Client didn't confirm disconnect, so we do nothing.
            currentCoroutineContext().ensureActive()
        }
    }

    /**
     * Completing serverQuit answers a client waiting in getServerDisconnectReason, then exit is
     * delayed up to 10 seconds for its acknowledgement.
     */
    private suspend fun beforeExitCallback() {
        // Let client know we're shutting down.
        serverQuit.complete(ServerDisconnectReason.SERVER_EXIT)

        waitUntilReasonReceived(10.seconds)
    }

    suspend fun start() {
        Logger.info("+++++++ Starting Toolbox RPC server")

        Logger.info("+++++++ Registering control service")
        // The control service must exist first, since the client binds through it.
        registerService<ControlService> { ControlServiceImpl() }

        // Before we can register the client services, we need to wait for the client to bind the service
        Logger.info("+++++++ Waiting for client bind")
        clientBound.await()

        Logger.info("+++++++ Client bound. Registering services")
        // Classes without a simple name are registered but left out of the reported names.
        val rpcNames = rpcFactories.mapNotNull { it.clazz.simpleName }
        rpcFactories.forEach { rpc ->
            try {
                // A failing factory is logged and skipped so the rest still register, yet its name
                // stays in rpcNames.
                rpc.registerOn(this@ToolboxKrpcServer, coroutineContext)
            } catch (e: Exception) {
                Logger.error(e, "Exception while starting RPC server ${rpc.clazz}")
            }
        }
        Logger.info("+++++++ Registered KRPC servers for ${rpcFactories.size} RPCs, namely: $rpcNames")

        servicesRegistered.complete(rpcNames)

        // Under the supervisor job, the exception thrown here fails only this coroutine.
        launch {
            val keepaliveResult = keepaliveResultDeferred.await()
            if (keepaliveResult is KeepaliveResult.Timeout) {
                if (null != keepaliveResult.lastPing) {
                    // For example, a last ping at 12:00:00.000 checked at 12:00:03.500 logs 3500
                    // millis.
                    val diff = clock.now() - keepaliveResult.lastPing
                    Logger.info("Server finished connection due to timeout. Last client ping received ${diff.inWholeMilliseconds} millis ago")
                } else {
                    Logger.info("Server finished connection due to timeout. No ping received from client")
                }
                throw KeepaliveTimeoutException(keepaliveResult.lastPing)
            }
        }
    }

    internal inner class ControlServiceImpl : ControlService {

        override suspend fun sendClientDisconnect(reason: ClientDisconnectReason) {
            // Only the first reason is kept; later calls have no effect.
            quit.complete(reason)
        }

        override suspend fun getServerDisconnectReason(): ServerDisconnectReason {
            return serverQuit.await()
        }

        override suspend fun serverReasonReceived() {
            reasonReceived.complete(Unit)
        }

        override suspend fun awaitServicesRegistered(): List<String> {
            Logger.info("Client bound")
            // Unblocks start, then suspends until start has finished registering and reports the
            // names.
            clientBound.complete(Unit)

            // Wait until the RPCs have been registered on the server
            return servicesRegistered.await()
        }

        override fun keepalive(clientFlow: Flow<Unit>): Flow<Unit> {
            // Each client emission is stamped with the current time. Only the flow from the first
            // call is kept, and the server returns its own one-second ticker.
            clientTimeoutFlowDeferred.complete(clientFlow.map { clock.now() })

            return tickerFlow(1.seconds)
        }
    }
}
