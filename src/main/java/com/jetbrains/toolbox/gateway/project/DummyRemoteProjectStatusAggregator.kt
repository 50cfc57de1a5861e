/*
 * Supplies empty project status maps, both overall and per environment, so no project ever shows a
 * status through this aggregator.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

internal class DummyRemoteProjectStatusAggregator: RemoteProjectStatusAggregator {
    override val statusPerProject: StateFlow<Map<ProjectId, ProjectStatus>> = SingleStateFlow(emptyMap())
    /**
     * Builds a new flow on each call and ignores the environment id, so every environment reports
     * no projects.
     */
    override fun statusPerProject(enviromentId: DevEnvironmentId): StateFlow<Map<ProjectId, ProjectStatus>> = SingleStateFlow(
      emptyMap()
    )
}
