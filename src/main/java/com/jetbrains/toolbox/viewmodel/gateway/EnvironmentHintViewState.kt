package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData

/**
 * A suggested environment on a provider's page, with the projects it is known to hold.
 */
data class EnvironmentHintViewState(
    val id: String,
    val iconData: Image?,
    val projectHintViewStates: List<ProjectStubViewState>,
    val title: String,
    val description: String,
    val onAccept: () -> Unit,
    val onDecline: () -> Unit,
) {
    data class ProjectStubViewState(
        val name: String,
        val description: String,
        val projectAvatarIconData: ProjectAvatarIconData,
        /** Null when the feed knows no tool for the stub's product code. */
        val productName: String?,
        val toolIconData: Image?,
    )
}
