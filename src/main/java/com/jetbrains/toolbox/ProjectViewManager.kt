package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The project lists: this machine's, a remote environment's, and the recent projects of all.
 */
interface ProjectViewManager {
    fun localProjectList(): ProjectListViewModel

    fun remoteProjectList(devEnvironmentId: DevEnvironmentId): ProjectListViewModel

    /**
     * The view model lives in [uiCoroutineScope], the scope of the screen that shows it.
     */
    fun recentProjects(uiCoroutineScope: CoroutineScope): RecentsViewModel
}
