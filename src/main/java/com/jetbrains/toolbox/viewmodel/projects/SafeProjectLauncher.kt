package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

/**
 * Opens projects, turning each way a launch can fail into a [Result] instead of an exception.
 */
interface SafeProjectLauncher {
    /**
     * The projects being opened right now.
     */
    val currentlyOpening: StateFlow<List<ProjectId>>

    suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): Result

    fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: String)

    sealed interface Result {
        data object Success : Result
        data object NoProject : Result
        data object NoLaunchMethod : Result
        data object Interrupted : Result
        data object ToolNotInstalled : Result
        data object Error : Result
        data class PathDoesNotExist(val projectId: ProjectId, val path: String) : Result
    }
}
