/*
 * Builds HostConnectionMethods objects by joining per-environment inputs with one set of gateway
 * services held by the factory. Callers pass the environment id and its two state flows, for the
 * names and the tunnel connector. The factory forwards them with its nine constructor
 * dependencies, so every created object shares the same built-in server, managers, tracker, client
 * provider, discovery service and coroutine scope.
 */
package com.jetbrains.toolbox.gateway.methods

import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * The factory holds the dependencies common to all environments, so callers only pass
 * per-environment values to create.
 */
class HostConnectionMethodsFactory(
  private val builtInServer: BuiltInServer,
  private val handleManager: JBClientConnectionHandleManager,
  private val clientManager: JBClientManager,
  private val visibilityManager: EnvironmentVisibilityManager,
  private val statisticsManager: StatisticsManager,
  private val clientConnectionTracker: ClientConnectionTracker,
  private val clientProvider: StationServicesClientProvider,
  private val discoveryService: DiscoveryService,
  private val coroutineScope: CoroutineScope
) {
  fun create(
    environmentId: DevEnvironmentId,
    environmentNames: StateFlow<String>,
    tunnelConnectors: StateFlow<HostTunnelConnector?>
  ): HostConnectionMethods {
    // The arguments are positional, so their order must match the HostConnectionMethods
    // constructor: the per-environment values first, then the shared services.
    return HostConnectionMethods(environmentId, environmentNames, tunnelConnectors, builtInServer, handleManager, clientManager, visibilityManager, statisticsManager, clientConnectionTracker, clientProvider, discoveryService, coroutineScope)
  }
}
