/*
 * Feeds the tool process service's id sets into a collector that tracks them in a map local to
 * this call.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.gateway.RawInterfaces
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.conflate

internal suspend fun handleRawInterfacesScope(
    manager: RemoteToolProcessManager,
    rawInterfaces: RawInterfaces,
    parentScope: CoroutineScope
) {
    val remoteProcesses = HashMap<ToolProcessIdDto, RemoteToolProcessManager.Companion.RemoteToolProcess>()

    // Conflation keeps only the newest pending set; each set is complete, so skipping older ones
    // loses nothing.
    rawInterfaces.toolProcessService.processes().conflate().collect(
        HandleRawInterfacesCollector(remoteProcesses, parentScope, manager)
    )
}
