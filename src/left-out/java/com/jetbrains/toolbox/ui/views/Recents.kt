/*
 * Shows the Recents view: it collects the view model's state and shows either a centered empty
 * message or a list with two collapsible sections, active and recently closed projects. Each row
 * launches its project through RecentsViewModel.launch and keeps a local opening flag that
 * cross-fades the launch method into an "Opening…" label. A launch result reporting a missing path
 * sets dialog state held in RecentsList, and that dialog sends the user's choice back to
 * markHidden. Hiding a project goes through markHidden from the row action, the menu entry, the
 * deleted-project button and the dialog.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.theme.recentsBackgroundColors
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.defaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.views.BackgroundColorsEffect
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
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
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.projectHide
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.defaultScrollablePadding
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Entry point of the view: wraps the list or the empty message in a section with no padding.
 */
@Composable
fun ViewScope.Recents(viewModel: RecentsViewModel) {
    section.basic(PaddingValues()) {
        // Each new value from the view model's state flow recomposes this block and picks the list
        // or the empty message again.
        val state by viewModel.state.collectAsState()
        // hasProjects decides the branch, so an empty state shows only the message and builds no
        // sections.
        if (state.hasProjects) {
            RecentsList(state, viewModel)
        } else {
            NoProjects()
        }
    }

    // The background colors are applied whether or not the list is shown.
    BackgroundColorsEffect(recentsBackgroundColors)
}

@Composable
private fun NoProjects() {
    val i18n = LocalI18n.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Wording is translated through the locale's i18n, read from the composition local.
        SecondaryText(i18n.tr("No projects created so far"))
    }
}

/**
 * The defaults suit this view, and callers can pass other scroll padding, header background and
 * row padding.
 */
@Composable
fun RecentsList(
    state: RecentProjectsState,
    viewModel: RecentsViewModel,
    scrollableColumnPadding: PaddingValues = defaultScrollablePadding,
    headersBackgroundColor: Color = Color.Transparent,
    itemContentPaddings: PaddingValues = defaultGatewayMiddleItemContentPadding
) {
    val i18n = LocalI18n.current
    val lazyListState = rememberLazyListState()
    // Null keeps the missing-path dialog closed. The launch callback sets it, and the dialog's
    // dismiss callback sets it back to null.
    var nonExistentProjectDialogState by remember { mutableStateOf<NonExistentProjectDialogState?>(null) }

    // Items are keyed by project id, so the same project gets the same key in either section. Its
    // launch result can open the missing-path dialog.
    fun project(project: RecentProjectsState.Project): ListItem = ListItem(project.projectId.value) { modifier ->
        RecentProject(viewModel, project, itemContentPaddings, { result ->
            // A missing project path opens the removal dialog
            if (result is SafeProjectLauncher.Result.PathDoesNotExist) {
                nonExistentProjectDialogState = NonExistentProjectDialogState(result.projectId, result.path)
            }
        }, modifier)
    }

    // The active section is built apart from the closed one because the closed section's collapse
    // handler needs active.size as its scroll target.
    val active = collapsibleSection(
        state.active,
        arbitraryId = "Recents/Active",
        onCollapsed = remember(lazyListState) { { lazyListState.animateScrollToItem(0) } },
        header = remember(i18n, headersBackgroundColor) {
            { expanded, onClick ->
                ListItem("Active", isHeader = true) {
                    // Both headers are remembered on i18n and the background color, so they are
                    // rebuilt only when the language or color changes.
                    ColumnHeader(
                        i18n.tr("List of active projects"),
                        modifier = it.background(headersBackgroundColor),
                        collapsible = true,
                        expanded = expanded,
                        onClick = onClick
                    ) {
                        Text(i18n.tr("Active"))
                    }
                }
            }
        },
        element = remember(viewModel, itemContentPaddings) { ::project }
    )

    // When the closed section collapses, the list scrolls to index active.size, the first entry
    // after the active section. For example, if the active section holds 4 entries, the scroll
    // goes to index 4. Headers are not sticky.
    ListWithCollapsibleSections(
        active +
        collapsibleSection(
            state.closed,
            arbitraryId = "Recents/Closed",
            onCollapsed = remember(lazyListState, active) { { lazyListState.animateScrollToItem(active.size) } },
            header = remember(i18n, headersBackgroundColor) {
                { expanded, onClick ->
                    ListItem("Recently Closed", isHeader = true) {
                        ColumnHeader(
                            i18n.tr("List of recently closed projects"),
                            modifier = it.background(headersBackgroundColor),
                            collapsible = true,
                            expanded = expanded,
                            onClick = onClick
                        ) {
                            Text(i18n.tr("Recently Closed"))
                        }
                    }
                }
            },
            element = remember(viewModel, itemContentPaddings) { ::project }
        ),
        lazyListState, scrollableColumnPadding, stickyHeaders = false
    )

    // Dialog for project removal
    NonExistentProjectDialog(nonExistentProjectDialogState,
        remember(viewModel) {
            { path, shouldRemove ->
                viewModel.markHidden(path, shouldRemove)
            }
        },
        remember { { nonExistentProjectDialogState = null } })

    // Scroll to the top only when the active section goes from empty to non-empty. The flag starts
    // as "active is empty" and is re-stored after each change, so an already non-empty section or
    // a non-empty to empty change never scrolls.
    val activeIsEmpty = state.active.isEmpty()
    // The initial value matters: if the view first opens with active projects, the flag is false
    // and the first effect run does not scroll.
    var scrollWhenActiveAppears by remember { mutableStateOf(activeIsEmpty) }
    // The effect restarts only when emptiness flips, not on every change to the active list.
    LaunchedEffect(activeIsEmpty) {
        if (scrollWhenActiveAppears && !activeIsEmpty) {
            // Trace: active goes from 0 to 2 items, so the flag is true and the section is
            // non-empty, and it scrolls. The flag is then false, so 2 to 0 does not scroll and the
            // flag turns true again, and a later 0 to 1 scrolls again.
            lazyListState.animateScrollToItem(0)
        }
        scrollWhenActiveAppears = activeIsEmpty
    }
}

/**
 * One row: builds launch and hide callbacks, a title greyed for deleted projects, a menu chosen by
 * the deleted flag, and a context line with environment, launch method and progress.
 */
@Composable
fun RecentProject(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    itemContentPaddings: PaddingValues,
    onProjectLaunched: (SafeProjectLauncher.Result) -> Unit,
    modifier: Modifier = Modifier
) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    val scope = rememberCoroutineScope()
    // Made line-breakable once, when the row enters composition, and kept in remembered state.
    var environmentName by remember { mutableStateOf(project.environmentName?.breakable()) }
    // Drives the cross-fade and whether the tool description is shown.
    var opening by remember { mutableStateOf(false) }

    // The same source is passed to the deleted-project remove button, so its hover state reaches
    // this row.
    val hideInteractionSource = remember { MutableInteractionSource() }
    // While the remove button of a deleted project is hovered, the row's deleted tooltip is
    // suppressed, so only the button's own hint shows.
    val showTooltipForDeleted = hideInteractionSource.collectIsHoveredAsState().value.not()

    // The launch lambda is remembered on the scope, model, project, callback and statistics
    // manager, so a changed project or callback gives a new lambda.
    Project(
        project,
        remember(scope, model, project, onProjectLaunched, statisticsManager) {
            {
                // Launching and tracking run as separate coroutines, so tracking does not wait for
                // the launch. opening turns true only through the launch callback and returns to
                // false once the launch finishes or fails.
                scope.launch {
                    try {
                        // The result goes to onProjectLaunched, which in RecentsList opens the
                        // dialog for a missing path. The trailing lambda is what sets opening to
                        // true.
                        model.launch(project, onProjectLaunched) {
                            opening = true
                        }
                    } finally {
                        opening = false
                    }
                }
                scope.launch {
                    statisticsManager.track()
                }
            }
        },
        remember(model, project) { { model.markHidden(project.projectId, true) } },
        itemContentPaddings,
        modifier,
        title = {
            ItemTitle(
                project.name,
                color = if (project.deleted) CrystalPalette.General.secondaryText.current else Color.Unspecified
            )
        },
        menu = { _, contextMenuExpandedState ->
            if (project.deleted) {
                // Deleted projects get only the remove button instead of the full action menu.
                ProjectMenuDeleted(model, project, hideInteractionSource)
            } else {
                ProjectMenu(model, project, contextMenuExpandedState)
            }
        },
        context = {
            Context(
                environmentName,
                Modifier,
                path = if (environmentName != null && environmentName != i18n.tr("Local")) null else project.location
            ) {
                // A project without an environment icon is treated as local.
                val isLocal = project.environmentIcon == null
                // The location text passed above appears only when environmentName is null or
                // equals the translated "Local" label. For any other environment name the path is
                // null, and the location shows only in this icon's tooltip.
                if (!isLocal) {
                    TooltipArea(project.location) {
                        // The icon is tinted with the primary text color and drawn at 0.3 alpha
                        // for deleted projects.
                        Image(
                            project.environmentIcon,
                            project.name,
                            Modifier.size(2.unit).let { if (project.deleted) it.alpha(0.3f) else it },
                            colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
                        )
                    }
                } else {
                    TooltipArea(i18n.tr("Local")) {
                        // Local projects show a generic icon with a "Local" tooltip instead of the
                        // location.
                        Icon(GenericImageKeys.local, project.name, modifier = Modifier.size(2.unit))
                    }
                }
            }
            Spacer(Modifier.size(1.unit))
            project.launchMethods.firstOrNull()?.let {
                // Only the first launch method is shown. With no launch methods this block and its
                // "Opening…" label are skipped.
                HorizontalZebra(1.unit) {
                    // Cross-fades the launch method with the "Opening…" label
                    val openingAlphaState by animateFloatAsState(if (opening) 1f else 0f, defaultTween())
                    // The Box stacks both children in the same place, so the fade swaps one for
                    // the other without shifting the layout.
                    Box {
                        // The two alphas always add up to 1. At 0.25 into the fade, the launch
                        // method shows at 0.75 and "Opening…" at 0.25.
                        Context(it.name, Modifier.alpha(1 - openingAlphaState), null) {
                            // A launch method without an icon shows only its name.
                            it.icon?.let { icon ->
                                TooltipArea(it.name) {
                                    Image(icon, it.name, Modifier.size(2.unit))
                                }
                            }
                        }
                        Text(i18n.tr("Opening…"), Modifier.alpha(openingAlphaState))
                    }
                }
            }
            val toolState = project.toolDescription
            if (toolState != null && opening) {
                // The tool description appears only while a launch is in progress and the project
                // has one.
                ProjectToolDescription(toolState, false)
            }
        },
        showTooltipForDeleted = showTooltipForDeleted,
        size = ItemSize.M,
    )
}

/**
 * Lays out an icon, then an optional name, then an optional path, each text after a 1-unit spacer,
 * aligned on the text baseline.
 */
@Composable
private fun Context(
    name: String?,
    modifier: Modifier,
    path: String?,
    icon: @Composable () -> Unit
) {

    // Takes the caller's modifier, which is how the launch-method context gets its fading alpha.
    HorizontalZebra(1.unit, modifier = modifier) {
        alignedByBaseline {
            icon()
            // A null name or path leaves out both the text and its spacer, so no gap is left over.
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

/**
 * Builds the context menu for a project that still exists, from launch options and the project's
 * own action list.
 */
@Composable
private fun ProjectMenu(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    contextExpandedState: MutableState<Boolean>
) {
    val highlightController = LocalHighlightController.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Active projects get no "open with" entries, only their own actions.
    val openWithItems = if (project.active) {
        emptyList()
    } else {
        // Entries are built from the project's launch methods and act through the view model.
        openWithMenuItems(project.projectId, project.launchMethods, model, i18n)
    }
    // Each action maps to exactly one menu item, in the order of project.actions.
    val actions = project.actions.map {
        // Going to an environment first requests a highlight of this project and then navigates to
        // that environment's Projects tab.
        when (it) {
            // Removing from Recents hides the project through the same markHidden call as the
            // row's hide action.
            RecentProjectsState.Project.Action.Hide -> MenuItem(
                i18n.tr("Remove from Recents"),
                onClick = { model.markHidden(project.projectId, true) }
            )

            is RecentProjectsState.Project.Action.OpenInFileManager -> {
                // The OS integration supplies both the file manager's name for the label and the
                // call that opens the path.
                val osIntegrationManager = LocalOsIntegration.current
                MenuItem(
                    i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
                    onClick = { osIntegrationManager.openPath(it.path) }
                )
            }

            is RecentProjectsState.Project.Action.GoToEnvironment -> MenuItem(
                i18n.tr("Go to '{{environment}}'", "environment" to it.name),
                onClick = {
                    highlightController.request(HighlightedProject(project.projectId))
                    navigator.navigate(Screen.GatewayEnvironment(it.id, GatewayEnvironmentTab.Projects))
                }
            )
        }
    }

    // delimited joins the open-with items and the actions. With an active project, the first list
    // is empty.
    ItemMenu(
        i18n.tr("Project actions"),
        delimited(openWithItems, actions),
        expandedState = contextExpandedState
    )
}

/**
 * Menu for a project whose path no longer exists: a single remove button with a tooltip.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ProjectMenuDeleted(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    interactionSource: MutableInteractionSource
) {
    val i18n = LocalI18n.current
    // One translated string serves as both the tooltip text and the button's hint.
    val hint = i18n.tr("Remove project from the list (the project path does not exist)")
    // The tooltip pairs the hint with the projectHide hotkey.
    TooltipArea(
        tooltip = {
            HotkeyTooltip(
                hint,
                projectHide
            )
        }
    ) {
        // The tooltip and the button share one hint text. The button's interaction source is the
        // same one the row watches for hover.
        IconButton(
            GenericImageKeys.close,
            hoverBorderSize = 3.unit,
            hoverInnerPadding = 2.unit,
            hint = hint,
            interactionSource = interactionSource,
            onClick = remember(model, project) { { model.markHidden(project.projectId, true) } },
        )
    }
}
