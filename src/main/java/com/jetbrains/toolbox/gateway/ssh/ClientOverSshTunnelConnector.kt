/*
 * Connects a local client to a remote IDE backend through a host tunnel by forwarding the
 * backend's join-link port to a loopback port and rewriting the link to point at it. Construction
 * starts connectAndMonitor, which forwards the initial link, builds creation info, creates a
 * client handle and publishes it through a deferred that connect() awaits. Monitoring then
 * combines the connector and host-status flows, restarting the client when the join link changes
 * and re-forwarding when the connector instance changes. When the handle closes, connectorsJob
 * ends and cancels the child scope, whose finally block reports the disconnect and releases the
 * forwarded port and visibility lifetime.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.common.extensions.addFragmentParameter
import com.jetbrains.toolbox.common.extensions.addFragmentParameters
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.common.extensions.withPath
import com.jetbrains.toolbox.common.extensions.withQuery
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.ToolCounterpart.IntelliJToolCounterpart
import com.jetbrains.toolbox.gateway.getFusId
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientCreationInfo
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus.IntelliJ
import java.net.InetAddress
import java.net.URI
import kotlin.uuid.Uuid
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * Work starts from the constructor, so one instance serves one client handle for its whole life.
 */
class ClientOverSshTunnelConnector(
    private val builtInServer: BuiltInServer,
    internal val devEnvironmentId: DevEnvironmentId,
    private val devEnvironmentNames: StateFlow<String>,
    private val initialStatus: IntelliJ,
    private val hostStatusFlow: Flow<List<IntelliJ>>,
    private val tunnelConnectors: StateFlow<HostTunnelConnector?>,
    private val handleManager: JBClientConnectionHandleManager,
    visibilityManager: EnvironmentVisibilityManager,
    private val statisticsManager: StatisticsManager,
    coroutineScope: CoroutineScope,
) {
    /**
     * Completed once the first handle is created; cancelled when connectorsJob finishes, so
     * callers of connect() fail instead of waiting forever if setup never succeeds.
     */
    private val clientHandleDeferred = CompletableDeferred<JBClientConnectionHandle>()

    /**
     * Lives until the client handle closes, then cancels itself, which also cancels connectorScope
     * because that scope's Job is its child.
     */
    private val connectorsJob = coroutineScope.launch {
        try {
            clientHandleDeferred.await().awaitClose()
        } finally {
            clientHandleDeferred.cancel()
            cancel()
        }
    }

    /**
     * A plain child Job, so a failure in connectAndMonitor propagates up and cancels
     * connectorsJob, which then runs its finally block.
     */
    private val connectorScope = CoroutineScope(coroutineScope.coroutineContext + Job(connectorsJob))

    /**
     * Held open for the connection's lifetime and closed only in close().
     */
    private val visibilityLifetime = visibilityManager.notifyBackendConnection(devEnvironmentId)

    init {
        connectAndMonitor()
    }

    /**
     * Fills the fields every event shares, then runs extraBlock last so callers can add
     * event-specific fields or override the shared ones.
     */
    private fun <T : VarargEventId<U>, U : FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent> reportStatisticsEvent(
        event: T,
        extraBlock: U.() -> Unit = {}
    ) {
        statisticsManager.logger.logVararg(event) {
            pluginId = devEnvironmentId.providerId.getFusId()
            setEnvironmentId(devEnvironmentId.environmentId)
            product = initialStatus.toolId
            build = initialStatus.buildNumber

            extraBlock()
        }
    }

    /**
     * Suspends until connectAndMonitor has created the handle; every caller receives the same
     * handle.
     */
    suspend fun connect(): JBClientConnectionHandle {
        return clientHandleDeferred.await()
    }

    /**
     * The launched coroutine does not return while the connection is alive, because monitor
     * collects the combined flow until it is cancelled.
     */
    private fun connectAndMonitor() = connectorScope.launch {
        try {
            reportStatisticsEvent(Fus.Counters.RemoteDev.ideConnectionRequested)
            // Only the initial setup requires a connector; later null values are tolerated by
            // monitor.
            val connector = checkNotNull(tunnelConnectors.value) { "The initial host tunnel connector cannot be null" }

            val (initialLink, initialConnection) = handleJoinLink(connector, initialStatus)

            // Passing null makes createInfo read the client version from the link's cb fragment
            // parameter.
            val info = createInfo(initialLink, null)
            val handle = handleManager.createConnectionHandle(info)
            // Completing before monitor starts lets connect() callers proceed while monitoring
            // runs.
            clientHandleDeferred.complete(handle)

            monitor(handle, initialConnection, initialStatus.joinLink)
        } finally {
            // Runs on failure and cancellation as well, so the disconnect event and resource
            // release are not skipped.
            reportStatisticsEvent(Fus.Counters.RemoteDev.ideDisconnected)
            close()
        }
    }

    private fun close() {
        currentForwardedConnectionHandle?.close()
        visibilityLifetime.close()
    }

    private suspend fun monitor(
        handle: JBClientConnectionHandle, initialConnection: ForwardedConnection, initialJoinLink: String
    ) {
        var currentConnection = initialConnection
        var currentJoinLink = initialJoinLink

        // Compared by identity below, so only a new connector instance triggers a re-forward, not
        // an equal one.
        var previousConnector = tunnelConnectors.value
        // Keeps the multi-process event from repeating on every emission; it resets only when
        // exactly one status arrives, not on an empty list.
        var notifiedMultiProcessStatus = false

        // Runs the block whenever either flow emits, once both have emitted at least once.
        tunnelConnectors.combine(hostStatusFlow) { connector, statuses ->
            if (statuses.size > 1 && !notifiedMultiProcessStatus) {
                Logger.info("Multiple IJ processes are running on the remote environment. Can't make a decision")
                // Current and target versions are both the initial build here, since no single
                // target can be chosen.
                reportStatisticsEvent(Fus.Counters.RemoteDev.currentProductUpgraded) {
                    setCurrentVersion(initialStatus.buildNumber.asString())
                    setTargetVersion(initialStatus.buildNumber.asString())
                }
                notifiedMultiProcessStatus = true
            } else if (statuses.size == 1) {
                notifiedMultiProcessStatus = false
            }

            // The multi-process check above still runs while no connector is available.
            if (connector == null) return@combine

            // Null both for an empty list and for several processes, and both cases take the
            // shutdown branch.
            val status = statuses.singleOrNull()
            if (status != null) {
                if (currentJoinLink != status.joinLink) {
                    Logger.debug("Join link changed ${fingerprint(currentJoinLink)} -> ${fingerprint(status.joinLink)}. Restart the client process to reset")
                    val ideVersion = IntelliJToolCounterpart.create(status.buildNumber)
                    // Reuses the currently forwarded local port and takes only the new link's
                    // fragment, so the tunnel is not rebuilt for a link change.
                    val info = createInfo(localLinkFromRemote(URI(status.joinLink), currentConnection.localPort), ideVersion)
                    handleManager.restartConnectionHandle(handle, info)
                    currentJoinLink = status.joinLink
                }

                // Compared with the initial build, so the event is reported on every emission
                // while the build differs, not just once.
                if (status.buildNumber != initialStatus.buildNumber) {
                    reportStatisticsEvent(Fus.Counters.RemoteDev.currentProductUpgraded) {
                        setCurrentVersion(initialStatus.buildNumber.asString())
                        setTargetVersion(status.buildNumber.asString())
                    }
                }

                if (previousConnector !== connector) {
                    Logger.info("Configuration changed, reconnect")
                    // Replaces the forwarded connection, so later link changes use the new local
                    // port.
                    currentConnection = forwardPort(connector, URI.create(status.joinLink)).second
                    previousConnector = connector
                }
            } else {
                Logger.info("IntelliJ is shutdown")
            }
        }.collect()
    }

    private fun createInfo(
        backendConnectionUri: URI,
        ideVersion: IntelliJToolCounterpart?
    ): JBClientCreationInfo {
        // Each call gets a new id, so a restarted client does not reuse the previous one.
        val newClientId = Uuid.random().toString()
        val gatewayConnectionUri = createLocalToolboxConnectionUri(newClientId, backendConnectionUri)

        // An explicit version wins; otherwise the cb fragment must exist, or IllegalStateException
        // is thrown.
        val clientVersion = ideVersion ?: getVersionFromUri(backendConnectionUri) ?: error("Client version is not specified")

        Logger.debug(
            "Starting new client $clientVersion" +
                " uid=$newClientId" +
                " backendConnectionUri=${backendConnectionUri}" +
                " localAgentUri=${gatewayConnectionUri}"
        )

        return JBClientCreationInfo(newClientId, backendConnectionUri, gatewayConnectionUri, clientVersion)
    }

    /**
     * Returns null when the fragment has no cb parameter.
     */
    private fun getVersionFromUri(uri: URI): IntelliJToolCounterpart? {
        return parseFragment(uri)["cb"]?.let { buildNumberFromClientLinkRaw ->
            IntelliJToolCounterpart.create(BuildNumber(buildNumberFromClientLinkRaw))
        }
    }

    /**
     * Points the client at the local built-in server, carrying the backend link's fragment
     * parameters plus build parameters.
     */
    private fun createLocalToolboxConnectionUri(uid: String, initialJoinLink: URI): URI =
        URI.create("gwws://" + builtInServer.address.hostAddress + ":" + builtInServer.port)
            .withPath("/gateway/clientLink")
            .withQuery("uid=$uid")
            .addFragmentParameters(parseFragment(initialJoinLink))
            .addFragmentParameter("tba_build", Build.buildNumber.value)
            .addFragmentParameter("gtw_build", "232.8660.0")

    internal suspend fun handleJoinLink(
        connector: HostTunnelConnector,
        status: IntelliJ
    ): Pair<URI, ForwardedConnection> {
        val suitableLink = status.joinLink
        val uri = URI.create(suitableLink)

        return forwardPort(connector, uri)
    }

    private suspend fun forwardPort(
        connector: HostTunnelConnector,
        joinLink: URI
    ): Pair<URI, ForwardedConnection> {
        return withContext(Dispatchers.IO) {
            // Logs only the fp parameter, not the whole link.
            Logger.trace("Creating tunnel and forwarding port $devEnvironmentId to ${parseFragment(joinLink)["fp"]}")

            // Forward the remote join link endpoint to a local loopback port
            val host = InetAddress.getByName(joinLink.host)
            val port = joinLink.port
            // Blocking name resolution and tunnel setup are the reason this block switches to the
            // IO dispatcher.
            val forwardedPort = forwardPort(connector, host, port, InetAddress.getLoopbackAddress())

            val clientJoinLink = localLinkFromRemote(joinLink, forwardedPort.localPort)

            clientJoinLink to forwardedPort
        }
    }


    /**
     * Holds the one live forwarding, so close() and later re-forwards can release it.
     */
    private var currentForwardedConnectionHandle: ForwardedConnectionHandle? = null
    internal fun forwardPort(
        connector: HostTunnelConnector,
        remoteAddress: InetAddress,
        remotePort: Int,
        localHost: InetAddress,
    ): ForwardedConnectionHandle {
        // Closes the previous forwarding first, so at most one port stays forwarded, even when the
        // call then throws.
        currentForwardedConnectionHandle?.close()
        return if (connector.isProtocolSupported(HostTunnelConnector.Protocol.TCP)) {
            connector.forwardIdePort(
                HostTunnelConnector.Protocol.TCP, remoteAddress, remotePort, localHost
            ).also {
                currentForwardedConnectionHandle = it
            }
        } else {
            error("Provided connector ${connector::class.java.simpleName} doesn't support TCP protocol")
        }
    }

    internal fun localLinkFromRemote(
        joinLink: URI,
        localPort: Int
    ): URI {
        val addr = InetAddress.getLoopbackAddress()
        val devEnvironmentName = devEnvironmentNames.value
        // For local port 50123, a remote link with a fragment becomes a tcp URI on the loopback
        // host at 50123 with that same fragment, then gains remoteId and type parameters.
        return URI("tcp", null, addr.hostAddress, localPort, null, null, joinLink.fragment)
            .addRemoteIdentity(devEnvironmentName)
            .addPluginIdentity(devEnvironmentId.providerId.id)
    }

    /**
     * Gives the fp fragment value, or null, so logs can identify a link without printing it in
     * full.
     */
    internal fun fingerprint(link: String): String? {
        val uri = URI.create(link)
        return parseFragment(uri)["fp"]
    }
}

fun URI.addRemoteIdentity(devEnvironmentName: String): URI {
    // The greedy pattern drops everything up to the last at-sign: "user@host" gives "host", and
    // "a@b@c" gives "c"; a name without one stays as it is.
    val remoteIdentity = devEnvironmentName.replace(Regex("(.*)@"), "")
    return addFragmentParameter("remoteId", remoteIdentity)
}

fun URI.addPluginIdentity(pluginId: String): URI {
    // Two known plugin ids map to short names, other allowed ids pass unchanged, and disallowed
    // ids leave the URI without a type parameter.
    val cleanPluginId = when {
        pluginId == "com.coder.toolbox" -> "coder"
        pluginId == "io.gitpod.flex.toolbox" -> "gitpod"
        !FusFieldDescriptions.isAllowedPluginId(pluginId) -> return this
        else -> pluginId
    }
    return addFragmentParameter("type", cleanPluginId)
}
