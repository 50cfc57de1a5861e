/*
 * Forwards every list of project entries emitted to this collector straight to the projects
 * manager's statistics manager, so it reports project statuses.
 */
package com.jetbrains.toolbox.projects.manager

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import kotlinx.coroutines.flow.FlowCollector

internal class ProjectStatusCollector(private val projectsManager: ProjectsManagerImpl) :
    FlowCollector<List<ApplicationManagerModelProjectEntry>> {
    override suspend fun emit(value: List<ApplicationManagerModelProjectEntry>) {
        // Nothing here filters or buffers the list, so an empty list is passed on too.
        projectsManager.statisticsManager.reportProjectStatuses(value)
    }
}
