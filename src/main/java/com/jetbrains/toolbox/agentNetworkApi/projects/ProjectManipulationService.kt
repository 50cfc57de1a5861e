package com.jetbrains.toolbox.agentNetworkApi.projects

import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/** The projects that the agent's IDEs have open or had open. */
@Rpc
interface ProjectManipulationService {
    /**
     * The agent's projects and the tools that open them; the program fills in the provider and environment ids, which
     * the agent leaves empty.
     */
    fun getProjects(): Flow<CachedEnvironmentDto>
}
