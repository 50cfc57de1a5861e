package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

/** The status of the remote environments' projects: of all of them, or of one environment's. */
interface RemoteProjectStatusAggregator {
    val statusPerProject: StateFlow<Map<ProjectId, ProjectStatus>>

    fun statusPerProject(enviromentId: DevEnvironmentId): StateFlow<Map<ProjectId, ProjectStatus>>
}
