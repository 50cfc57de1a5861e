/*
 * Reconciles a map of tracked remote processes with each emitted set of process ids and publishes
 * the resulting values through the manager's _processes.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.FlowCollector

internal fun HandleRawInterfacesCollector(
    remoteProcesses: HashMap<ToolProcessIdDto, RemoteToolProcessManager.Companion.RemoteToolProcess>,
    parentScope: CoroutineScope,
    manager: RemoteToolProcessManager
): FlowCollector<Set<ToolProcessIdDto>> {
    /**
     * @param processIds Latest(!) set of process ids
     */
    return FlowCollector { processIds ->
        val processIdsToAdd = processIds - remoteProcesses.keys
        // Example: tracking {a, b} and receiving {b, c} wraps c and removes a; b stays untouched.
        val processIdsToRemove = remoteProcesses.keys - processIds

        processIdsToAdd.forEach { processId ->
            val remoteProcessScope = parentScope + SupervisorJob(parentScope.coroutineContext.job)

            remoteProcesses[processId] = manager.wrapRemoteProcess(remoteProcessScope, processId)
        }

        processIdsToRemove.forEach { processId ->
            val remoteProcess = remoteProcesses.remove(processId)!!

            manager.apply {
                coroutineScope.launch {
                    notifyProcessFinished(remoteProcess)
                }
            }

            // The notification was launched on the manager's scope, so cancelling this process
            // scope does not stop it.
            remoteProcess.coroutineScope.cancel()
        }

        manager.apply {
            _processes.value = remoteProcesses.values.toSet()
        }
    }
}
