package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectIndexingService
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.flow.StateFlow
import okio.Path

/**
 * The projects of one environment (the local machine or a remote one) and what the user does
 * with them.
 */
interface ProjectListViewModel : SafeProjectLauncher {
    val projectIndexer: ProjectIndexingService
    val state: StateFlow<ProjectListViewState>
    override val currentlyOpening: StateFlow<List<ProjectId>>
    fun markFavorite(id: ProjectId, value: Boolean)
    fun markHidden(id: ProjectId, value: Boolean)
    fun collectLogs(projectId: ProjectId)
    override suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): SafeProjectLauncher.Result
    override fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: String)
}

/**
 * Favourites sorted by name, then the other projects, newest first.
 */
data class ProjectListViewState(
    val favoriteProjects: List<FileSystemProjectViewState>,
    val otherProjects: List<FileSystemProjectViewState>,
    val devcontainersState: DevcontainersManager.State,
    val currentlyOpening: List<ProjectId>,
) {
    val hasProjects: Boolean get() = favoriteProjects.isNotEmpty() || otherProjects.isNotEmpty()
}

interface ProjectViewState {
    val projectId: ProjectId
    val name: String
    val description: String
}

data class FileSystemProjectViewState(
    override val projectId: ProjectId,
    override val name: String,
    override val description: String,
    val deleted: Boolean,
    val status: ProjectStatus,
    val iconData: ProjectIconData,
    val favorite: Boolean,
    val actions: List<ProjectAction>,
    val launchMethods: List<LaunchMethodViewState>,
    val linkedToolDescription: InstalledToolViewState.ToolDescriptionViewState?,
) : ProjectViewState

sealed interface ProjectIconData

/**
 * A generated avatar: the initials of [name] on a colour chosen by [avatarSeed].
 */
data class ProjectAvatarIconData(val name: String, val avatarSeed: String) : ProjectIconData

data class ProjectImageIconData(val iconSet: IconSet) : ProjectIconData

sealed interface ProjectAction {
    data object Hide : ProjectAction
    data object CollectLogs : ProjectAction
    data class OpenInFileManager(val path: Path) : ProjectAction
    data class IndexWithEmbArk(val projectId: ProjectId, val progress: Float?) : ProjectAction
}

/**
 * One way to open a project, shown with the name and icon of the tool that opens it.
 */
sealed interface LaunchMethodViewState {
    val name: String
    val icon: ImageKey
}

data class InstalledToolLaunchMethodViewState(override val name: String, override val icon: ImageKey, val launchMethodId: String) : LaunchMethodViewState

data class AvailableToolLaunchMethodViewState(override val name: String, override val icon: ImageKey) : LaunchMethodViewState
