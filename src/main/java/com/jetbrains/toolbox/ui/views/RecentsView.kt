/*
 * Renders the Recents screen. RecentsView gets a RecentsViewModel from ProjectViewManager, bound
 * to a UI coroutine scope, collects its state, and shows either a placeholder or the project list.
 * RecentsList builds two collapsible sections, active and recently closed, from that state, with a
 * RecentProject row for each project, and opens a dialog when a launch reports that the project
 * path no longer exists. Each RecentProject row launches the project and records statistics on
 * click, hides it on request, and offers either a full menu or, for deleted projects, a close
 * button. While a launch is in flight, its local opening flag swaps the launch-method label for an
 * "Opening…" text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.platform.ui.theme.recentsBackgroundColors
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea as FoundationTooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.defaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.ui.components.list.collapsibleSection
import com.jetbrains.toolbox.ui.components.projects.HighlightedProject
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialog
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialogState
import com.jetbrains.toolbox.ui.components.projects.Project
import com.jetbrains.toolbox.ui.components.projects.delimited
import com.jetbrains.toolbox.ui.components.projects.openWithMenuItems
import com.jetbrains.toolbox.ui.components.tools.ProjectToolDescription
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.projectHide
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image
import com.jetbrains.toolbox.platform.ui.images.uiImage
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.defaultScrollablePadding
import org.jetbrains.crystal.theme.CrystalPalette

class RecentsView(
    private val projectViewManager: ProjectViewManager
) : UiRenderer<Screen.Recents> {

    @Composable
    override fun render(data: Screen.Recents) {
        // rememberCoroutineScope keeps one scope across recompositions and cancels it when this
        // content leaves the composition; the view model runs its UI work in it.
        val coroutineScope = rememberCoroutineScope()
        val model = projectViewManager.recentProjects(
            uiCoroutineScope = coroutineScope
        )
        View(data) {
            section.basic(PaddingValues()) {
                val state by model.state.collectAsState()

                // With no projects a centered message replaces the list; the gradient background
                // below is drawn in both cases.
                if (state.hasProjects) {
                    RecentsList(state, model)
                } else {
                    NoProjects()
                }
            }
            DefaultGradientBackgroundEffect(recentsBackgroundColors)
        }
    }

}

@Composable
fun NoProjects() {
    val i18n = LocalI18n.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        SecondaryText(i18n.tr("No projects created so far"))
    }
}

@Composable
private fun RecentsList(
    state: RecentProjectsState,
    viewModel: RecentsViewModel,
    scrollableColumnPadding: PaddingValues = defaultScrollablePadding,
    headersBackgroundColor: Color = Color.Transparent,
    itemContentPaddings: PaddingValues = defaultGatewayMiddleItemContentPadding
) {
    val i18n = LocalI18n.current
    val lazyListState = rememberLazyListState()
    // Null means the dialog is hidden. A launch result sets it, and the dialog's dismiss callback
    // clears it.
    var nonExistentProjectDialogState by remember { mutableStateOf<NonExistentProjectDialogState?>(null) }

    // Shared item builder for both sections. Each ListItem gets projectId.value as its id, and
    // each row reports its launch result back here.
    fun project(project: RecentProjectsState.Project): ListItem =
        ListItem(project.projectId.value) { modifier ->
            RecentProject(
                viewModel,
                project,
                itemContentPaddings,
                { result ->
                    if (result is SafeProjectLauncher.Result.PathDoesNotExist) {
                        nonExistentProjectDialogState =
                            NonExistentProjectDialogState(result.projectId, result.path)
                    }
                },
                modifier
            )
        }

    val active = collapsibleSection(
        state.active,
        "Recents/Active",
        onExpanded = { lazyListState.animateScrollToItem(0) },
        headerContent = { expanded, onClick ->
            ListItem("Active", isHeader = true) { modifier ->
                ColumnHeader(
                    i18n.tr("List of active projects"),
                    modifier.background(headersBackgroundColor),
                    clickable = true,
                    expanded = expanded,
                    onClick = onClick,
                ) {
                    Text(i18n.tr("Active"))
                }
            }
        },
        itemContent = ::project,
    )
    // The closed section is appended after the active section's items in one combined list.
    val projectsList = active + collapsibleSection(
        state.closed,
        "Recents/Closed",
        onExpanded = { lazyListState.animateScrollToItem(active.size) },
        headerContent = { expanded, onClick ->
            ListItem("Recently Closed", isHeader = true) { modifier ->
                ColumnHeader(
                    i18n.tr("List of recently closed projects"),
                    modifier.background(headersBackgroundColor),
                    clickable = true,
                    expanded = expanded,
                    onClick = onClick,
                ) {
                    Text(i18n.tr("Recently Closed"))
                }
            }
        },
        itemContent = ::project,
    )

    ListWithCollapsibleSections(
        projectsList,
        lazyListState,
        scrollableColumnPadding,
    )
    // The dialog's hide action is the view model's markHidden, and dismissing it resets the state
    // to null.
    NonExistentProjectDialog(nonExistentProjectDialogState, viewModel::markHidden) {
        nonExistentProjectDialogState = null
    }

    val activeIsEmpty = state.active.isEmpty()
    // Scroll to the top once active projects appear after the active section was empty.
    var scrollWhenActiveAppears by remember { mutableStateOf(activeIsEmpty) }
    LaunchedEffect(activeIsEmpty) {
        if (scrollWhenActiveAppears && !activeIsEmpty) {
            lazyListState.animateScrollToItem(0)
        }
        scrollWhenActiveAppears = activeIsEmpty
    }
}

@Composable
internal fun RecentProject(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    itemContentPaddings: PaddingValues,
    onProjectLaunched: (SafeProjectLauncher.Result) -> Unit,
    modifier: Modifier = Modifier
) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val windowId = LocalWindowId.current.name
    // Each row has its own scope, so launches continue independently of other rows until the row
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // breakable is applied once per distinct environmentName, not on every recomposition.
    val environmentName by remember(project.environmentName) { mutableStateOf(project.environmentName?.breakable()) }
    // Drives the "Opening…" crossfade and the tool description while a launch is running.
    var opening by remember { mutableStateOf(false) }
    val hideInteractionSource = remember { MutableInteractionSource() }
    // False while the pointer hovers the deleted-project close button, which shares this
    // interaction source.
    val showTooltipForDeleted = !hideInteractionSource.collectIsHoveredAsState().value

    Project(
        project,
        {
            // Launching and logging run in separate coroutines, so the statistics call does not
            // wait for the launch. The opening flag stays true until the result has been passed to
            // onProjectLaunched.
            scope.launch {
                opening = true
                onProjectLaunched(model.launchProjectWithDefaultMethod(project.projectId))
                opening = false
            }
            scope.launch {
                statisticsManager.projectOpenedFromRecents(windowId)
            }
        },
        { model.markHidden(project.projectId, true) },
        itemContentPaddings,
        modifier,
        {
            ItemTitle(
                project.name,
                titleTextColor = if (project.deleted) {
                    CrystalPalette.General.secondaryText.current
                } else {
                    Color.Unspecified
                }
            )
        },
        { _, contextMenuExpandedState ->
            if (project.deleted) {
                ProjectMenuDeleted(model, project, hideInteractionSource)
            } else {
                ProjectMenu(model, project, contextMenuExpandedState)
            }
        },
        {
            val location =
                if (environmentName != null && environmentName != i18n.tr("Local")) null else project.location
            Context(environmentName, Modifier, location) {
                // A project without an environment icon is treated as local and shows the generic
                // local icon.
                val isLocal = project.environmentIcon == null
                if (!isLocal) {
                    TooltipArea(project.location) {
                        Image(
                            project.environmentIcon.uiImage,
                            project.name,
                            Modifier.size(2.unit).let { if (project.deleted) it.alpha(0.3f) else it },
                            colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
                        )
                    }
                } else {
                    TooltipArea(i18n.tr("Local")) {
                        Icon(GenericImageKeys.local, project.name, modifier = Modifier.size(2.unit))
                    }
                }
            }

            Spacer(Modifier.size(1.unit))

            // Only the first launch method is displayed; with none, this row is omitted.
            project.launchMethods.firstOrNull()?.let { launchMethod ->
                SpacedRow(1.unit) {
                    // openingAlpha animates between 0 and 1. The method label uses 1 minus it and
                    // the "Opening…" text uses it, so the two crossfade in the same Box.
                    val openingAlpha by animateFloatAsState(if (opening) 1f else 0f, defaultTween())
                    Box {
                        Context(launchMethod.name, Modifier.alpha(1 - openingAlpha), null) {
                            launchMethod.icon?.let { icon ->
                                TooltipArea(launchMethod.name) {
                                    Image(icon, launchMethod.name, Modifier.size(2.unit))
                                }
                            }
                        }
                        Text(i18n.tr("Opening\u2026"), Modifier.alpha(openingAlpha))
                    }
                }
            }

            val toolState = project.toolDescription
            // The tool description appears only while a launch is running and the project has one.
            if (toolState != null && opening) {
                ProjectToolDescription(toolState, false)
            }
        },
        showTooltipForDeleted,
        size = ItemSize.M
    )
}

@Composable
private fun Context(
    name: String?,
    modifier: Modifier,
    path: String?,
    icon: @Composable () -> Unit,
) {
    // Lays out the icon, then the optional name and path, each preceded by a 1-unit spacer and
    // aligned by baseline.
    SpacedRow(1.unit, modifier) {
        alignedByBaseline {
            icon()
            if (name != null) {
                Spacer(Modifier.size(1.unit))
                Text(name)
            }
            if (path != null) {
                Spacer(Modifier.size(1.unit))
                Text(path)
            }
        }
    }
}

@Composable
private fun ProjectMenu(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    contextExpandedState: MutableState<Boolean>,
) {
    val highlightController = LocalHighlightController.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Active projects get no "open with" entries; the rest get one entry per launch method through
    // openWithMenuItems.
    val openWithItems = if (project.active) emptyList() else openWithMenuItems(
        project.projectId.value,
        project.launchMethods,
        model,
        i18n
    )
    // Menu actions follow the order of project.actions, and each action type maps to one MenuItem.
    val actions = project.actions.map { action ->
        when (action) {
            RecentProjectsState.Project.Action.Hide -> MenuItem(i18n.tr("Remove from Recents"), onClick = {
                model.markHidden(project.projectId, true)
            })

            is RecentProjectsState.Project.Action.OpenInFileManager -> {
                // The file-manager name in the label and the openPath call both come from the same
                // OS integration instance.
                val osIntegrationManager = LocalOsIntegration.current
                MenuItem(
                    i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
                    onClick = { osIntegrationManager.openPath(action.path) }
                )
            }

            is RecentProjectsState.Project.Action.GoToEnvironment ->
                MenuItem(i18n.tr("Go to '{{environment}}'", "environment" to action.name), onClick = {
                    highlightController.request(HighlightedProject(project.projectId))
                    navigator.navigate(Screen.GatewayEnvironment(action.id, GatewayEnvironmentTab.Projects))
                })
        }
    }

    // delimited combines the open-with group and the action group into one menu list.
    ItemMenu(
        i18n.tr("Project actions"),
        delimited(openWithItems, actions),
        expanded = contextExpandedState
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ProjectMenuDeleted(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    interactionSource: MutableInteractionSource
) {
    val i18n = LocalI18n.current
    val hint = i18n.tr("Remove project from the list (the project path does not exist)")
    // The tooltip shows the hint together with the projectHide hotkey.
    FoundationTooltipArea(tooltip = {
        HotkeyTooltip(hint, projectHide)
    }) {
        // Passing the shared interaction source lets hovering this button hide the row's
        // deleted-project tooltip.
        IconButton(
            GenericImageKeys.close,
            iconSize = 2.unit, size = 3.unit,
            contentDescription = hint, interactionSource = interactionSource,
            onClick = { model.markHidden(project.projectId, true) }
        )
    }
}
