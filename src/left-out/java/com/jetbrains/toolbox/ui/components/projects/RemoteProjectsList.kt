/*
 * Shows a view model's file-system projects as a list with collapsible sections, or a no-projects
 * placeholder when there are none. Each item opens its project through the view model's
 * error-handling launcher, logs usage counters, and picks its title color and context menu by
 * whether the project is deleted. A launch result saying the path is missing stores dialog state
 * that the dialog at the end reads; dismissing the dialog clears it. A pending, unclaimed
 * highlight request for a project scrolls the shared lazy list state to that project's item.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.plugins.fusId
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.localRemoteEnvironmentId
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.defaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.ui.localWindowId
import com.jetbrains.toolbox.ui.localAppCoroutineScope
import org.jetbrains.crystal.decorations.HighlightState
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.layout.defaultScrollablePadding
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun RemoteProjectsList(
    projectsViewModel: ProjectListViewModel,
    scrollableColumnPadding: PaddingValues = defaultScrollablePadding,
    itemContentPadding: PaddingValues = defaultGatewayMiddleItemContentPadding,
    ) {

    val highlightController = LocalHighlightController.current
    val highlightControllerState by highlightController.state.collectAsState()
    val projectViewState by projectsViewModel.state.collectAsState()
    val statisticsManager = localStatisticsManager.current
    val windowId = localWindowId.current.name
    val scope = localAppCoroutineScope.current
    // Shared by the list, which it drives, and by the highlight effect at the end, which scrolls
    // it.
    val lazyListState = rememberLazyListState()

    val projects = projectViewState.fileSystemProjects
    // With no projects, only the placeholder is composed: no list, no dialog and no highlight
    // effect.
    if (projects.isEmpty()) {
        NoProjects(false)
        return
    }

    val remoteEnvId = localRemoteEnvironmentId.current
    var nonExistentProjectDialogState by remember { mutableStateOf<NonExistentProjectDialogState?>(null) }
    // The interaction source is remembered inside the loop without a key, so it follows the item's
    // position in the list, not its project id.
    val projectsList = projects.map { project ->
        val hideInteractionSource = remember { MutableInteractionSource() }
        // the tooltip for deleted projects is suppressed while the hide control is hovered
        val showTooltipForDeleted = !hideInteractionSource.collectIsHoveredAsState().value
        // The key is the project id string; the highlight effect finds items by comparing against
        // this same key.
        ListItem(project.projectId.value) { modifier ->
            var description by remember { mutableStateOf(project.location.breakable()) }
            // Marks the item as the target for highlight events carrying this project id, the kind
            // the effect below looks for.
            val modifierWithHighlight = modifier.highlightable(target = HighlightedProject(project.projectId))
            Project(
                project = project,
                onOpen = {
                    projectsViewModel.openProjectWithErrorHandling(project, scope) { result ->
                        if (result is SafeProjectLauncher.Result.PathDoesNotExist) {
                            // A non-null state is what the dialog at the end receives, carrying
                            // the id and path from the failed launch.
                            nonExistentProjectDialogState =
                                NonExistentProjectDialogState(result.projectId, result.path)
                        }
                    }

                    statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
                        // These counters are logged on every open click, right after the launch
                        // request and whatever its result.
                        action = FusEnums.UIAction.LAUNCH
                        generator = FusEnums.UIGenerator.MOUSE
                        this.windowId = windowId
                    }
                    if (remoteEnvId != null) {
                        // Remote projects additionally report a remote dev project click event
                        statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.remoteProjectClick) {
                            // The remote event is logged only when a remote environment id is
                            // present in the composition.
                            pluginId = remoteEnvId.providerId.fusId
                            environmentId = remoteEnvId.environmentId
                            this.project = project.projectId.value
                            source = FusEnums.UISource.REMOTE_ENVIRONMENT_VIEW
                        }
                    }
                },
                onHide = {
                    projectsViewModel.markHidden(project.projectId, true)
                },
                itemContentPadding = itemContentPadding,
                modifier = modifierWithHighlight,
                content = {
                    ItemTitle(
                        project.name,
                        color = if (project.deleted) {
                            // Deleted projects get a secondary-text title; Color.Unspecified
                            // leaves ItemTitle's own default color.
                            CrystalPalette.General.secondaryText.current
                        } else {
                            Color.Unspecified
                        }
                    )
                },
                contextMenu = { _, contextMenuExpandedState ->
                    if (project.deleted) {
                        // The deleted-project menu gets the hide interaction source, whose hover
                        // state turns off the deleted tooltip above.
                        ProjectMenuDeleted(projectsViewModel, project, hideInteractionSource)
                    } else {
                        ProjectMenu(projectsViewModel, project, contextMenuExpandedState)
                    }
                },
                subtitleContent = {
                    ProjectDescription(project, description, projectViewState.currentlyOpening.contains(project.projectId))
                },
                showTooltipForDeleted = showTooltipForDeleted,
                size = ItemSize.M
            )
        }
    }

    ListWithCollapsibleSections(
        items = projectsList,
        scrollableColumnPadding = scrollableColumnPadding,
        listState = lazyListState
    )

    // Always composed; it gets null until a missing-path result arrives, and onDismiss sets it
    // back to null.
    NonExistentProjectDialog(
        dialogState = nonExistentProjectDialogState,
        onHide = projectsViewModel::markHidden,
        onDismiss = { nonExistentProjectDialogState = null },
    )

    // Restarts whenever the highlight controller's state changes.
    LaunchedEffect(highlightControllerState) {
        val pendingState = highlightControllerState as? HighlightState.Pending
        // Only pending requests nobody has claimed are handled; this effect does not claim them
        // itself.
        if (pendingState != null && !pendingState.claimed) {
            val event = pendingState.event
            val highlightEvent = event.id
            if (highlightEvent is HighlightedProject) {
                val toHighlight = highlightEvent.projectId
                val indexOfProjectToHighlight = projectsList.indexOfFirst { it.key == toHighlight.value }
                // indexOfFirst gives -1 when no item has the key; with keys "a", "b", "c" and
                // target "b", the index is 1 and the list animates to item 1.
                if (indexOfProjectToHighlight > -1) {
                    lazyListState.animateScrollToItem(indexOfProjectToHighlight)
                }
            }
        }
    }
}
