/*
 * Declares the recents page: a state of active and closed projects from this machine and from
 * remote environments, plus the launch calls it shares with SafeProjectLauncher. Hiding takes a
 * project id and a flag. Each project carries the actions its menu offers.
 */
package com.jetbrains.toolbox.viewmodel.recents

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.flow.StateFlow
import okio.Path

/**
 * The recent projects of this machine and of the remote environments, open ones first.
 */
interface RecentsViewModel : SafeProjectLauncher {
    /**
     * Projects are already split into active and closed lists, so the page only renders them.
     */
    val state: StateFlow<RecentProjectsState>
    override val currentlyOpening: StateFlow<List<ProjectId>>
    /**
     * A true value hides the project from the recents, and false shows it again.
     */
    fun markHidden(id: ProjectId, value: Boolean)
    override fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: String)
    override suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): SafeProjectLauncher.Result
}

/**
 * [active]: projects open in an IDE now; [closed]: the others, most recent first.
 */
data class RecentProjectsState(val active: List<Project>, val closed: List<Project>) {
    /**
     * True as soon as either list holds a project.
     */
    val hasProjects: Boolean get() = active.isNotEmpty() || closed.isNotEmpty()

    /**
     * [environmentName] and [environmentIcon] are null for a project on this machine.
     */
    data class Project(
        val projectId: ProjectId,
        val name: String,
        val location: String,
        val active: Boolean,
        val environmentName: String?,
        val environmentIcon: Image?,
        val iconData: ProjectIconData,
        val status: ProjectStatus,
        val deleted: Boolean,
        val actions: List<Action>,
        val launchMethods: List<LaunchMethodViewState>,
        val toolDescription: InstalledToolViewState.ToolDescriptionViewState?,
    ) {
        // The menu actions of one project. A project only gets the actions that apply to its kind.
        sealed interface Action {
            data object Hide : Action
            data class OpenInFileManager(val path: Path) : Action
            /**
             * Carries both the environment's id and its display name, taken when the state was
             * built.
             */
            data class GoToEnvironment(val id: DevEnvironmentId, val name: String) : Action
        }
    }
}
