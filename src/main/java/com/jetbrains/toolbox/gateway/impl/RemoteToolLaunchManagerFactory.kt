/*
 * Creates a RemoteToolLaunchManager for a single dev environment. It passes along that environment
 * and its tunnel connector stream, together with the factories and managers injected here, which
 * every manager it builds shares.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.RemoteToolLaunchManager
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethodsFactory
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.flow.StateFlow

class RemoteToolLaunchManagerFactory(
    private val hostConnectionMethodsFactory: HostConnectionMethodsFactory,
    private val remoteToolLaunchHelperFactory: RemoteToolLaunchHelperFactory,
    private val toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
    private val notificationManager: NotificationManager,
    private val snackbarManager: SnackbarManager
) {

    /**
     * tunnelConnectors may hold null. The manager receives the StateFlow itself rather than its
     * current value, so it can follow later changes, and every call builds a new
     * RemoteToolLaunchManagerImpl.
     */
    fun create(
        environment: DevEnvironment,
        tunnelConnectors: StateFlow<HostTunnelConnector?>,
    ) : RemoteToolLaunchManager = RemoteToolLaunchManagerImpl(
        environment = environment,
        tunnelConnectors = tunnelConnectors,
        hostConnectionMethodsFactory = hostConnectionMethodsFactory,
        toolLaunchHelperFactory = remoteToolLaunchHelperFactory,
        toolToConnectionAssociationManager = toolToConnectionAssociationManager,
        notificationManager = notificationManager,
        snackbarManager = snackbarManager
    )
}
