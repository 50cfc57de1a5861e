/*
 * Adapts a favorites click into a no-argument function value: invoking it hands the captured list
 * model, project and current-project state to handleAddToFavoritesClick.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel

private class AddToFavoritesClick(
    private val model: ProjectListViewModel,
    private val project: FileSystemProjectViewState,
    private val currentProjectDelegate: State<FileSystemProjectViewState>,
) : () -> Unit {
    override fun invoke(): Unit {
        val listModel: ProjectListViewModel = this.model
        val projectState: FileSystemProjectViewState = this.project
        val currentProject: State<FileSystemProjectViewState> = this.currentProjectDelegate
        // Passes the State holder rather than its value, leaving the read of the current project
        // to handleAddToFavoritesClick.
        handleAddToFavoritesClick(listModel, projectState, currentProject)
    }
}
