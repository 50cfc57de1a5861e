/*
 * Builds a RemoteToolLaunchHelper for one connection. It joins per-connection services taken from
 * RawInterfaces with the protocol handler and tool catalogue held by this factory, and every
 * helper it creates shares those two.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.air.AirProtocolHandler
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade

class RemoteToolLaunchHelperFactory(
    private val airProtocolHandler: AirProtocolHandler,
    private val availableTools: AvailableToolsFacade,
) {

        /**
         * Each call yields a new helper, and the caller supplies the process manager, host
         * connection methods and tool-to-connection association.
         */
        fun create(
            rawInterfaces: RawInterfaces,
            toolProcessManager: ToolProcessManager ,
            hostConnectionMethods: HostConnectionMethods,
            toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
        ): RemoteToolLaunchHelper {
            return RemoteToolLaunchHelper(
                toolLauncherService = rawInterfaces.toolLauncherService,
                toolManipulationService = rawInterfaces.remoteToolService,
                toolStateManager = rawInterfaces.getToolStateManager(rawInterfaces.connectionScope),
                toolProcessManager = toolProcessManager,
                airProtocolHandler = airProtocolHandler,
                availableTools = availableTools,
                hostConnectionMethods = hostConnectionMethods,
                toolToConnectionAssociation = toolToConnectionAssociation,
                connectionCoroutineScope = rawInterfaces.connectionScope
            )
        }
}
