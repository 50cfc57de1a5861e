package com.jetbrains.toolbox.agentNetworkApi.projects

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/** The projects that the agent's IDEs have open or had open. */
@Rpc
interface ProjectManipulationService {
    /** The paths of the recent projects of each tool channel. */
    fun getProjectPaths(): Flow<Map<String, List<String>>>
}
