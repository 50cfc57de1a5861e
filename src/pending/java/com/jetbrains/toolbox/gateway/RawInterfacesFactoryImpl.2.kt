package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Creates a scope that is a child of the connection scope and gets cancelled
 * as soon as the publish scope completes.
 */
internal fun createConnectionBoundScope(connectionScope: CoroutineScope, publishCoroutineScope: CoroutineScope): CoroutineScope {
    // Child of the connection job, so this scope also ends with the connection. Being a
    // supervisor, one failed child does not cancel its siblings.
    val serverSideRawInterfacesJob = SupervisorJob(connectionScope.coroutineContext.job)
    val cleaningJob = publishCoroutineScope.coroutineContext.job.invokeOnCompletion {
        serverSideRawInterfacesJob.cancel()
    }

    // Drops the publish-scope listener once this job ends, so the publish job holds no stale
    // callback.
    serverSideRawInterfacesJob.invokeOnCompletion {
        cleaningJob.dispose()
    }
    return CoroutineScope(connectionScope.coroutineContext + serverSideRawInterfacesJob)
}

internal fun subscribeToAutoUpdates(
    scope: CoroutineScope,
    toolManipulationService: ToolManipulationService,
    toolCounterpartManager: ToolCounterpartManager
) {
    scope.launch {
        toolManipulationService.autoUpdates.collect {
            toolCounterpartManager.onUpdate(ToolCounterpart.Build(it.target.toolId, it.target.buildNumber))
        }
    }
}
