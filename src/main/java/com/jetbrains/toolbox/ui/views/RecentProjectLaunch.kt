/*
 * Launches a recent project with its default method, holding the opening flag true during the call
 * and passing the result to the callback after clearing it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel

private suspend fun launchRecentProject(
	model: RecentsViewModel,
	project: RecentProjectsState.Project,
	onProjectLaunched: (SafeProjectLauncher.Result) -> Unit,
	opening: MutableState<Boolean>
) {
	opening.value = true
	val result = model.launchProjectWithDefaultMethod(project.projectId)
	opening.value = false

	onProjectLaunched(result)
}
