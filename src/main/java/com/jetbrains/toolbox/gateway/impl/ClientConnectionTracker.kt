/*
 * Keeps a registry of live client connection states, indexed by connection request and, when the
 * HTTP context carries the IDE id header, also by that header value. tryCreate registers a state
 * at most once per request, and the caller then runs trackConnection, which blocks app restarts
 * while it is suspended and, on cancellation, releases the block and removes the state from both
 * indexes. The lookup methods read these maps, and the IDE-connection and services-client lookups
 * go on through the discovery service and the client provider. awaitConnection polls until a
 * request is registered.
 */
package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage.ConnectionRequest
import com.intellij.station.comms.common.utils.StationConstants.ideIdHeader
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.station.comms.services.StationServicesClientToIde
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

class ClientConnectionTracker(
  private val discoveryService: DiscoveryService,
  private val stationServicesClientProvider: StationServicesClientProvider,
  private val restartInhibitor: AppRestartInhibitor
) {

  /**
   * Primary index with one state per connection request; in this class only tryCreate adds entries
   * and only trackConnection's cleanup removes them.
   */
  private val trackerConnections = ConcurrentHashMap<ConnectionRequest, ClientConnectionHandlerState>()

  // the same connections, keyed by the IDE id header of their HTTP context
  private val trackedConnectionsByIdeId = ConcurrentHashMap<String, ClientConnectionHandlerState>()

  /**
   * Builds and registers a state only when the request has none, returning the new state, or null
   * when one was already tracked, so only the creating caller gets it back.
   */
  internal fun tryCreate(
    targetEnvironment: ConnectionRequest,
    createState: () -> ClientConnectionHandlerState
  ): ClientConnectionHandlerState? {
    // computeIfAbsent runs the lambda only for an absent key, so this flag tells a fresh insert
    // apart from an existing entry.
    var created = false
    val state = trackerConnections.computeIfAbsent(targetEnvironment) {
      created = true
      createState()
    }

    if (created) {
      // A state whose context lacks the IDE id header can only be found through the request index.
      state.httpContext.headers[ideIdHeader]?.let {
        trackedConnectionsByIdeId[it] = state
      }

      return state
    }

    return null
  }

  /**
   * Never returns normally: it holds a restart block while suspended and, on cancellation, lifts
   * the block and drops the state from both indexes, so lookups and awaitConnection stop seeing
   * it.
   */
  internal suspend fun trackConnection(connection: ClientConnectionHandlerState): Nothing {
    val ideId = connection.httpContext.headers[ideIdHeader]
    val blocker = AppRestartInhibitor.BlockOwner.ActiveConnection(connection)
    try {
      restartInhibitor.preventRestart(blocker)
      awaitCancellation()
    }
    finally {
      restartInhibitor.enableRestart(blocker)
      trackerConnections.remove(connection.targetEnvironment)
      if (ideId != null) {
        trackedConnectionsByIdeId.remove(ideId)
      }
    }
  }

  fun tryFindConnectionByIdeId(httpContext: HttpContext): ClientConnectionHandlerState? {
    val ideId = httpContext.headers[ideIdHeader] ?: return null
    return trackedConnectionsByIdeId[ideId]
  }

  /**
   * Uses the IDE connection's connectionId as the key into the IDE id index.
   */
  fun tryFindConnectionByIdeId(ideConnection: IdeConnection): ClientConnectionHandlerState? {
    return trackedConnectionsByIdeId[ideConnection.connectionId]
  }

  fun tryFindConnectionsByPluginId(pluginId: String): List<ClientConnectionHandlerState> {
    // Scans every entry and returns an empty list when no tracked request has this pluginId.
    return trackerConnections.filter { it.key.pluginId == pluginId }.values.toList()
  }

  fun tryFindConnection(environmentId: DevEnvironmentId, ideId: String): ClientConnectionHandlerState? {
    // Rebuilds the key from the provider id, environment id and IDE id, so the lookup relies on
    // ConnectionRequest equality with the request passed to tryCreate.
    val endpoint = ConnectionRequest(environmentId.providerId.id, environmentId.environmentId, ideId)
    return trackerConnections[endpoint]
  }

  /**
   * Null when no state is tracked or when discovery has no IDE connection for its HTTP context.
   */
  suspend fun tryFindIdeConnection(environmentId: DevEnvironmentId, ideId: String): IdeConnection? {
    val state = tryFindConnection(environmentId, ideId)
    return state?.let {
      discoveryService.getIdeConnectionOrNull(it.httpContext)
    }
  }

  suspend fun tryGetServicesClient(environmentId: DevEnvironmentId, ideId: String): StationServicesClientToIde? {
    val connection = tryFindIdeConnection(environmentId, ideId)
    return connection?.let { stationServicesClientProvider.clientFor(it) }
  }

  /**
   * There is no timeout: this returns only once the request is tracked, or it ends through
   * cancellation at the delay.
   */
  suspend fun awaitConnection(environmentId: DevEnvironmentId, ideId: String) {
    val endpoint = ConnectionRequest(environmentId.providerId.id, environmentId.environmentId, ideId)
    // polls once a second until the connection is tracked
    while (!trackerConnections.containsKey(endpoint)) {
      delay(1.seconds)
    }
  }

  /**
   * Follows the environment's connections for as long as the environment lives. The clients' channel
   * (ToolboxToClientMessage) carries problem reports only, so no project path reaches a client from here.
   */
  suspend fun watchForRemoteProjectPathsChanges(rawInterfaces: StateFlow<RawInterfaces?>) {
    // A StateFlow never completes, so this suspends until the caller's coroutine is cancelled.
    rawInterfaces.collect { }
  }

  /**
   * As watchForRemoteProjectPathsChanges: the clients' channel has no message for mount points, so
   * nothing is sent while the connection changes.
   */
  suspend fun watchForMountPointsChanges(
    rawInterfaces: StateFlow<RawInterfaces?>,
    @Suppress("UNUSED_PARAMETER") clientHandleManager: JBClientConnectionHandleManager,
  ) {
    rawInterfaces.collect { }
  }
}
