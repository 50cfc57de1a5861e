/*
 * Opens or reuses a thin client for an IDE in a remote dev environment, taking one of two paths.
 * connectModern looks up a tracked connection by environment and channel id. If there is one, it
 * focuses that client through discovery; otherwise it builds a client link, launches the client
 * and waits up to AWAIT_TIMEOUT for it to connect back. connect works from a join link: it finds
 * an existing handle by the link's fingerprint and focuses it, or hands the shared constructor
 * dependencies to a new ClientOverSshTunnelConnector.
 */
package com.jetbrains.toolbox.gateway.methods

import com.intellij.station.comms.common.services.RequestFocusMetaInfo
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.getFusId
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.ssh.ClientOverSshTunnelConnector
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger
import java.net.URI
import java.net.URLEncoder
import kotlin.time.Duration.Companion.seconds

/** How long a launched thin client has to connect back before the launch is logged as failed. */
private val AWAIT_TIMEOUT = 60.seconds

/**
 * Bound to one environment; devEnvironmentId is part of the lookup key and the client link in both
 * connect paths.
 */
class HostConnectionMethods(
    private val devEnvironmentId: DevEnvironmentId,
    private val devEnvironmentNames: StateFlow<String>,
    private val tunnelConnectors: StateFlow<HostTunnelConnector?>,
    private val builtInServer: BuiltInServer,
    private val handleManager: JBClientConnectionHandleManager,
    private val clientManager: JBClientManager,
    private val visibilityManager: EnvironmentVisibilityManager,
    private val statisticsManager: StatisticsManager,
    private val clientConnectionTracker: ClientConnectionTracker,
    private val clientProvider: StationServicesClientProvider,
    private val discoveryService: DiscoveryService,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * Returns without launching whenever a tracked connection exists, even if that client cannot
     * be focused, so a tracked connection blocks any new launch for this channel.
     */
    suspend fun connectModern(remoteChannelId: String, remoteToolDescription: ToolDescription) {
        val existingConnection = clientConnectionTracker.tryFindConnection(devEnvironmentId, remoteChannelId)
        if (existingConnection != null) {
            val ideConnection = discoveryService.getIdeConnectionOrNull(existingConnection.httpContext)
            // Null here means the tracker holds a connection for this channel, but discovery finds
            // no IDE connection for its httpContext.
            if (ideConnection == null) {
                Logger.warn { "The client for $devEnvironmentId/$remoteChannelId is still considered connected, but didn't announce itself via discovery?! Won't run new one, won't activate existing one." }
            } else if (!ideConnection.supports(RequestFocusMetaInfo)) {
                Logger.warn { "Found existing connection for $devEnvironmentId/$remoteChannelId, but client doesn't support focus endpoint, doing nothing" }
            } else {
                Logger.info { "Found existing connection for $devEnvironmentId/$remoteChannelId, focusing client" }
                clientProvider.clientFor(ideConnection).request(RequestFocusMetaInfo, RequestFocusMetaInfo.FocusRequest(true))
            }
            return
        }

        // A missing product code does not stop the launch; the string template writes it as
        // "null", so the fragment becomes "p=null".
        val productCode = remoteToolDescription.productCode
        if (productCode == null) {
            Logger.warn { "Join link for $devEnvironmentId/$remoteChannelId doesn't have a product code specified, this can impact client launch results" }
        }
        val providerIdEncoded = URLEncoder.encode(devEnvironmentId.providerId.id, "UTF-8")
        val environmentIdEncoded = URLEncoder.encode(devEnvironmentId.environmentId, "UTF-8")
        val clientLink = "stuw://$providerIdEncoded/$environmentIdEncoded/$remoteChannelId#p=${productCode}"

        // SNAPSHOT builds are never launched automatically. The link is built before this check so
        // the log can show the exact command for a manual launch.
        if (remoteToolDescription.buildNumber.value.contains("SNAPSHOT")) {
            Logger.info { "Not launching SNAPSHOT client for $devEnvironmentId/$remoteChannelId. Launch manually with thinClient $clientLink" }
            return
        }

        Logger.info { "Starting new client for $devEnvironmentId/$remoteChannelId with link $clientLink" }

        val counterpart = ToolCounterpart.IntelliJToolCounterpart.create(remoteToolDescription.buildNumber)
        clientManager.launch(counterpart, URI.create(clientLink))

        // withTimeoutOrNull gives null once the timeout passes. That case is only logged: the
        // method still returns normally, and there is no retry or relaunch.
        val result = withTimeoutOrNull(AWAIT_TIMEOUT) {
            clientConnectionTracker.awaitConnection(devEnvironmentId, remoteChannelId)
        }

        if (result == null) {
            Logger.warn("Client for IDE: $remoteChannelId in environment: $devEnvironmentId didn't connect in ${AWAIT_TIMEOUT.inWholeSeconds} seconds")
        }
    }

    suspend fun connect(
        initialHostStatus: ToolRemoteDevStatus.IntelliJ,
        hostStatusFlow: Flow<List<ToolRemoteDevStatus.IntelliJ>>
    ): JBClientConnectionHandle {
        val joinLink = initialHostStatus.joinLink
        val uri = URI.create(joinLink)
        // The fingerprint is the value under the "fp" key in the join link's fragment, and only
        // that value is used to match an existing handle.
        val existingConnection = handleManager.findConnectionByFingerprint(uri.parseFragment()["fp"])

        if (existingConnection != null) {
            // Records a statistics counter for reuse of an existing client before focusing it,
            // tagged with the environment and the host's tool and build.
            statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.existingClientActivation) {
                pluginId = devEnvironmentId.providerId.getFusId()
                environmentId = devEnvironmentId.environmentId
                product = initialHostStatus.toolId
                build = initialHostStatus.buildNumber
            }
            existingConnection.focusClient()
            return existingConnection
        }

        // A new connector is built on every call that finds no existing handle, and whatever
        // handle its connect returns is passed on to the caller.
        val connector = ClientOverSshTunnelConnector(
            builtInServer, devEnvironmentId,
            devEnvironmentNames, initialHostStatus, hostStatusFlow, tunnelConnectors,
            handleManager, visibilityManager, statisticsManager, coroutineScope
        )
        return connector.connect()
    }
}
