/*
 * Immutable projects-list entry as a ProjectViewState, carrying clone status and launch methods;
 * the private instance still counts in data-class equality.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.ProjectId

data class SpaceRepositoryViewState(
    val projectId: ProjectId,
    override val name: String,
    override val subtitle: String,
    private val instance: String,
    val alreadyCloned: Boolean,
    val launchMethods: List<LaunchMethodViewState>
) : ProjectViewState
