/*
 * Renders one devcontainer project as a list row. DevcontainerProjectItem collects the project's
 * container status, details and agent status flows as Compose state and feeds them into a
 * MiddleItem layout. The status picks the badge drawn over the project avatar, and the details
 * plus a deploying flag drive the private description composable. That description stacks two
 * texts in one Box and animates their alphas in opposite directions, so once an animation settles
 * only one of them shows.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge

@Composable
fun DevcontainerProjectItem(
    devcontainerProject: DevcontainerProject,
    modifier: Modifier,
    onClick: () -> Unit,
    itemContentPaddings: PaddingValues,
    titleContent: @Composable (String) -> Unit,
) {
    // Remembered so the same interaction source survives recompositions and MiddleItem keeps its
    // hover and press state.
    val interactionSource = remember { MutableInteractionSource() }
    // Each collectAsState subscribes while the row stays in composition, and every new value
    // recomposes the parts that read it.
    val status by devcontainerProject.containerStatus.collectAsState()
    val containerDetails by devcontainerProject.details.collectAsState()
    val toolboxAgentStatus by devcontainerProject.toolboxAgentStatus.collectAsState()
    MiddleItem(
        titleContent = { titleContent(devcontainerProject.name) },
        modifier = modifier,
        onClick = onClick,
        itemContentPaddings = itemContentPaddings,
        interactionSource = interactionSource,
        leftSide = { size ->
            WithBadge(
                when (status) {
                    // Initial and Stopped both map to no badge, so a container not yet checked
                    // looks the same as a stopped one.
                    DevcontainerProject.ContainerStatus.Initial,
                    DevcontainerProject.ContainerStatus.Stopped -> Badge.None
                    DevcontainerProject.ContainerStatus.Running -> Badge.Active
                    // The when has no else branch, so every status must be listed here for the
                    // badge expression to compile.
                    DevcontainerProject.ContainerStatus.Unavailable -> Badge.Error
                },
            ) {
                // The avatar is built from the project name and id.
                ProjectIcon(
                    iconData = ProjectAvatarIconData(
                        title = devcontainerProject.name,
                        projectId = devcontainerProject.id,
                    ),
                    size = size,
                )
            }
        },
        rightSide = {},
        description = {
            DevcontainerProjectDescription(
                devcontainerProject.id,
                containerDetails,
                toolboxAgentStatus == DevcontainerProject.ToolboxAgentStatus.Deploying,
            )
        },
    )
}

@Composable
private fun DevcontainerProjectDescription(
    devcontainerName: String,
    devcontainerDetailsState: DevcontainerProject.Details,
    deployingToolboxAgent: Boolean,
) {
    // Read from the composition local, so the deploying message is translated by whatever i18n
    // provider is current.
    val i18n = LocalI18n.current
    // Cross-fade between the project description and the deploying message.
    val textAlpha by animateFloatAsState(
        targetValue = if (deployingToolboxAgent) 0F else 1F,
        animationSpec = defaultTween()
    )
    // Moves opposite to textAlpha on the same tween: when deployingToolboxAgent turns true,
    // textAlpha goes from 1 to 0 while openingAlpha goes from 0 to 1.
    val openingAlpha by animateFloatAsState(
        targetValue = if (deployingToolboxAgent) 1F else 0F,
        animationSpec = defaultTween()
    )
    // Only Retrieved details carry a path. Unavailable and Unknown both give null, so the text
    // falls back to devcontainerName, which the caller fills with the project id.
    val projectPath = when (devcontainerDetailsState) {
        is DevcontainerProject.Details.Retrieved -> {
            devcontainerDetailsState.projectPath
        }

        DevcontainerProject.Details.Unavailable -> null
        DevcontainerProject.Details.Unknown -> null
    }
    // Both texts sit at the top-start corner and overlap, so the cross-fade swaps them in place
    // without shifting the layout.
    Box(contentAlignment = Alignment.TopStart) {
        Text(
            text = projectPath ?: devcontainerName,
            modifier = Modifier.alpha(textAlpha)
        )
        // Stays composed at alpha 0 when no deployment is running, so it still takes up space in
        // the Box.
        Text(
            text = i18n.tr("Deploying Toolbox Agent\u2026"),
            modifier = Modifier.alpha(openingAlpha)
        )
    }
}
