/*
 * Shows the user's projects as one scrolling list. Favorites come first under a header, then a
 * collapsible Local section, and both are narrowed and ranked by the search text. toListItem turns
 * each project into a row through the model-aware Project overload. That overload picks the hover
 * and focus actions and the description, then hands off to ProjectRow. Clicking a row launches the
 * project in a coroutine. A PathDoesNotExist result stores dialog state in ProjectsList, which
 * keeps NonExistentProjectDialog open until it is dismissed. While the model lists a project in
 * currentlyOpening, its row shows a loader instead of its description.
 */
package com.jetbrains.toolbox.ui.components.projects

import com.jetbrains.toolbox.ui.components.Loader
import androidx.compose.foundation.background
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import com.jetbrains.toolbox.embark.IndexingEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.layout.ClickableItem
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.draw.alpha

import com.intellij.psi.codeStyle.NameUtil
import com.intellij.util.text.matching.MatchingMode
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.ui.components.list.collapsibleSection
import com.jetbrains.toolbox.ui.components.tools.ProjectToolDescription
import com.jetbrains.toolbox.ui.navigation.projectAddToFavorites
import com.jetbrains.toolbox.ui.navigation.projectHide
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAction
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.layout.defaultScrollbarPadding
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

import kotlin.math.max

/**
 * Launches the project by its default launch method inside scope and returns at once. The callback
 * runs later, when the coroutine has a result. Every SafeProjectLauncher.Result case reaches
 * onProjectLaunched unchanged, so the caller decides what to do with failures.
 */
fun openProjectWithErrorHandling(
  model: ProjectListViewModel,
  fileSystemProjectViewState: FileSystemProjectViewState,
  scope: CoroutineScope,
  onProjectLaunched: (SafeProjectLauncher.Result) -> Unit
) {

  scope.launch {
    val result = model
      .launchProjectWithDefaultMethod(fileSystemProjectViewState.projectId)

    onProjectLaunched(result)
  }
}

/**
 * showNoProjectsBody defaults to true only without a filter, so a search with no match shows just
 * the headline and no install link. onProjectLaunched fires after every launch attempt, whatever
 * its outcome.
 */
@Composable
fun ProjectsList(
  projectsViewModel: ProjectListViewModel,
  filter: String = "",
  showNoProjectsBody: Boolean = filter.isEmpty(),
  useStickyHeaders: Boolean = false,
  headersBackgroundColor: Color = Color.Transparent,

  itemContentPadding: PaddingValues = DefaultGatewayMiddleItemContentPadding,

  onProjectLaunched: () -> Unit = {},
  onSwitchToToolsListRequest: () -> Unit = {}
) {
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  val windowId = LocalWindowId.current.name
  // Each new model state recomposes this function, so the item list below is rebuilt from fresh
  // data every time.
  val projectViewState by projectsViewModel.state.collectAsState()

  val scope = LocalAppCoroutineScope.current

  val lazyListState = rememberLazyListState()

  // While searching, the Local section is forced open so that matches cannot sit under a collapsed
  // header. With no filter, null passes no override to collapsibleSection.
  val projectsListExpanded = if (filter.isEmpty()) null else true

  // Held at list level, so one dialog serves every row. toListItem sets it on a missing path, and
  // dismissing the dialog resets it to null.
  var nonExistentProjectDialogState by remember { mutableStateOf<NonExistentProjectDialogState?>(null) }

  // Favorites are filtered and then re-sorted by lowercase name, so they stay alphabetical even
  // while searching. Other projects keep the match ranking, or the model's order when the filter
  // is empty.
  val favoriteProjects = projectViewState.favoriteProjects.filterAndSortByPriority(filter).sortedBy { it.name.lowercase() }
  val notFavoriteProjects = projectViewState.otherProjects.filterAndSortByPriority(filter)

  // The empty view replaces the list only when both filtered lists are empty. The early return
  // also skips the dialog.
  if (favoriteProjects.isEmpty() && notFavoriteProjects.isEmpty()) {
    NoProjects(showNoProjectsBody, onSwitchToToolsListRequest)
    return
  }

  val itemsList = mutableListOf<ListItem>()
  // The Favorites header is added only when at least one favorite passes the filter, so no empty
  // section ever shows.
  if (favoriteProjects.isNotEmpty()) {
    itemsList +=
      ListItem("favorites", false, true) {
        ColumnHeader(
          i18n.tr("Favorites"),
          it.background(headersBackgroundColor),
        ) {
          Text(i18n.tr("Favorites"))
        }
      }

    itemsList += favoriteProjects.map {
      toListItem(it, projectsViewModel, scope, onProjectLaunched, statisticsManager, windowId, itemContentPadding, projectViewState) { dialogState ->
        nonExistentProjectDialogState = dialogState
      }
    }
  }

  // Index the Local header will have in the final list. With three favorites it is 1 header + 3
  // rows = 4, and with no favorites it is 0. The scroll callback uses it.
  val localHeaderIdx = itemsList.size
  itemsList.addAll(
    collapsibleSection(
      notFavoriteProjects,
      "Projects/Local",
      250,
      projectsListExpanded,
      // Scrolls the list to the Local header
      { lazyListState.animateScrollToItem(localHeaderIdx) },
      { expanded, onHeaderClick ->
        ListItem("Local", isHeader = true) {
          ColumnHeader(
            i18n.tr("List of local projects"),
            modifier = it.background(headersBackgroundColor),
            onClick = onHeaderClick,
            clickable = true,
            expanded = expanded
          ) {
            Text(i18n.tr("Local"))
          }
        }
      },
      itemContent = {
        toListItem(it, projectsViewModel, scope, onProjectLaunched, statisticsManager, windowId, itemContentPadding, projectViewState) { dialogState ->
          nonExistentProjectDialogState = dialogState
        }
      },
    )
  )

  // Zero padding on the island, because spacing comes from scrollableColumnPadding inside the
  // list.
  SectionIsland(padding = PaddingValues()) {
    ListWithCollapsibleSections(
      list = itemsList,

      lazyListState = lazyListState,
      scrollableColumnPadding = PaddingValues(1.unit, 1.5.unit),
      scrollbarPadding = defaultScrollbarPadding,
      useStickyHeaders = useStickyHeaders,
    )
  }

  // Confirming in the dialog hides the project through the model. Closing it clears the state, so
  // the dialog is not shown on the next recomposition.
  NonExistentProjectDialog(nonExistentProjectDialogState, projectsViewModel::markHidden) {
    nonExistentProjectDialogState = null
  }
}

/**
 * Shows "No projects found". When showBody is set, it adds a centered line whose link logs a mouse
 * SWITCH event and asks the caller to switch to the tools list.
 */
@Composable
fun NoProjects(showBody: Boolean, onSwitchToToolsListRequest: () -> Unit = {}) {
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current

  NoContent(i18n.tr("No projects found"), modifier = Modifier.padding(0.unit), secondaryMessage = if (showBody) {
    {
      VSpacer(1.unit)

      WithContentColor(
        CrystalPalette.General.secondaryText,
        LocalTextStyle provides MaterialTheme.typography.body2.copy(textAlign = TextAlign.Center)
      ) {
        TaggedText(
          i18n.tr("[link]Install or open an IDE[/link] to create your first project"),
          onLinkClick = {
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.MOUSE)
            onSwitchToToolsListRequest()
          }
        )
      }
    }
  } else null)
}

/**
 * Toggles the project's favorite flag by sending the negation of the latest known value. For
 * example, if favorite is true, markFavorite(id, false) is called. rememberUpdatedState lets a
 * handler kept from an earlier composition read the current flag. The hotkey is bound only when
 * addHotkey is set, so only that row answers it.
 */
@Composable
private fun ProjectFavoriteButton(
  model: ProjectListViewModel,
  project: FileSystemProjectViewState,
  addHotkey: Boolean,
  interactionSource: MutableInteractionSource
) {
  val i18n = LocalI18n.current
  val currentProject by rememberUpdatedState(project)

  // The hint follows the current state: a favorite offers removal, anything else offers adding.
  // The same text serves as the tooltip and the accessibility description.
  val hint = if (project.favorite) i18n.tr("Remove from favorites") else i18n.tr("Add to favorites")

  val handleAddToFavoritesClick = {
    model.markFavorite(project.projectId, !currentProject.favorite)
  }

  if (addHotkey) {
    HotkeyEffect(projectAddToFavorites) { handleAddToFavoritesClick() }
  }
  TooltipArea(tooltip = {
    if(addHotkey) {
      HotkeyTooltip(hint, projectAddToFavorites)
    } else {
      RichTooltip { Text(hint) }
    }
  }) {
    IconButton(
      if (project.favorite) GenericImageKeys.favorite else GenericImageKeys.favoriteOutlined,
      iconSize = 2.unit,
      size = 3.unit,
      contentDescription = hint,
      interactionSource = interactionSource,
      onClick = handleAddToFavoritesClick
    )
  }
}

/**
 * Adapts a FileSystemProjectViewState plus the model into a generic row. It supplies the hide
 * action, the title from the project name, the hover or focus actions and the idle or opening
 * description.
 */
@Composable
fun Project(
  model: ProjectListViewModel,
  project: FileSystemProjectViewState,
  opening: Boolean,
  onClick: () -> Unit,
  itemContentPaddings: PaddingValues,
  modifier: Modifier = Modifier,
  showFavoriteButton: Boolean = true,
  titleContent: @Composable (String) -> Unit
) {
  // breakable() runs again only when project.description changes, not on every recomposition.
  var description by remember(project.description) { mutableStateOf(project.description.breakable()) }

  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  val favoriteInteractionSource = remember { MutableInteractionSource() }
  val hideInteractionSource = remember { MutableInteractionSource() }

  // The row's "path does not exist" tooltip is turned off while the pointer is over the favorite
  // or remove button, so only that button's own tooltip appears.
  val showTooltipForDeleted = !(favoriteInteractionSource.collectIsHoveredAsState().value ||
    hideInteractionSource.collectIsHoveredAsState().value)

  Project(
    project,
    onClick,
    { model.markHidden(project.projectId, true) },
    itemContentPaddings,
    modifier,
    { titleContent(project.name) },
    { hasFocus, contextMenuExpandedState ->
      if (showFavoriteButton && (isHovered || hasFocus)) {
        ProjectFavoriteButton(model, project, hasFocus, favoriteInteractionSource)
      }

      // A deleted project gets just the remove button. Projects whose path exists get the full
      // actions menu, sharing the row's menu-expanded state.
      if (project.deleted) {
        ProjectMenuDeleted(model, project, hideInteractionSource)
      } else {
        ProjectMenu(model = model, project = project, contextExpandedState = contextMenuExpandedState)
      }
    },
    { ProjectDescription(project, description, opening) },
    showTooltipForDeleted,
    interactionSource,
  )
}

/**
 * One project row: its icon, [title], the [actions] shown on hover or focus and the [description] under the title. A
 * focused row hides the project on the hide hotkey; a deleted project tells so in a tooltip unless
 * [showTooltipForDeleted] is off.
 */
@Composable
private fun ProjectRow(
  iconData: ProjectIconData,
  deleted: Boolean,
  onClick: () -> Unit,
  onHide: () -> Unit,
  itemContentPaddings: PaddingValues,
  modifier: Modifier,
  title: @Composable () -> Unit,
  actions: @Composable (hasFocus: Boolean, contextMenuExpandedState: MutableState<Boolean>) -> Unit,
  description: @Composable () -> Unit,
  showTooltipForDeleted: Boolean,
  interactionSource: MutableInteractionSource,
  size: ItemSize,
) {
  val i18n = LocalI18n.current
  val hasFocus by interactionSource.collectIsFocusedAsState()
  // One expanded flag per row, passed to actions so the menu there can read and set whether it is
  // open.
  val contextMenuExpandedState = remember { mutableStateOf(false) }
  // The hide hotkey is bound only while this row has focus, so one press hides only the focused
  // project.
  if (hasFocus) {
    HotkeyEffect(projectHide) { onHide() }
  }
  // Passing null as the tooltip shows none. The deleted-path text appears only for a deleted
  // project whose buttons are not being hovered.
  TooltipArea(if (deleted && showTooltipForDeleted) i18n.tr("The project path does not exist") else null) {
    ClickableItem(
      size = size,
      title = { title() },
      modifier = modifier,
      onClick = onClick,
      contentPadding = itemContentPaddings,
      interactionSource = interactionSource,
      icon = { ProjectIcon(iconData, size = it, deleted = deleted) },
      action = { actions(hasFocus, contextMenuExpandedState) },
      description = { description() },
    )
  }
}

/**
 * Overload for file-system projects that forwards iconData and deleted to ProjectRow. When no
 * interaction source is passed, one is remembered at the call site.
 */
@Composable
fun Project(
  project: FileSystemProjectViewState,
  onClick: () -> Unit,
  onHide: () -> Unit,
  itemContentPaddings: PaddingValues,
  modifier: Modifier,
  title: @Composable () -> Unit,
  actions: @Composable (hasFocus: Boolean, contextMenuExpandedState: MutableState<Boolean>) -> Unit,
  description: @Composable () -> Unit,
  showTooltipForDeleted: Boolean,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  size: ItemSize = ItemSize.SM,
) = ProjectRow(project.iconData, project.deleted, onClick, onHide, itemContentPaddings, modifier, title, actions, description,
  showTooltipForDeleted, interactionSource, size)

/**
 * The same forwarding for recent-project state, so both project kinds render through the single
 * ProjectRow layout.
 */
@Composable
fun Project(
  project: RecentProjectsState.Project,
  onClick: () -> Unit,
  onHide: () -> Unit,
  itemContentPaddings: PaddingValues,
  modifier: Modifier,
  title: @Composable () -> Unit,
  actions: @Composable (hasFocus: Boolean, contextMenuExpandedState: MutableState<Boolean>) -> Unit,
  description: @Composable () -> Unit,
  showTooltipForDeleted: Boolean,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  size: ItemSize = ItemSize.SM,
) = ProjectRow(project.iconData, project.deleted, onClick, onHide, itemContentPaddings, modifier, title, actions, description,
  showTooltipForDeleted, interactionSource, size)

@Composable
fun ProjectDescription(project: FileSystemProjectViewState, text: String, opening: Boolean) {
  // Only the first launch method is shown. With no launch methods the status shows no icon.
  val launchMethod = project.launchMethods.firstOrNull()

  // Both statuses stack in one Box. The idle text stays in layout at alpha 0 while opening, so the
  // row keeps at least its idle height and does not jump when the loader appears.
  Box(Modifier, Alignment.TopStart) {
    IdleStatus(
      launchMethod,
      text,
      Modifier.alpha(if (opening) 0f else 1f)
    )

    if (opening) {
      OpeningStatus(
        launchMethod,
        project.linkedToolDescription,
        Modifier.alpha(if (opening) 1f else 0f)
      )
    }
  }
}

/**
 * Draws the launch method's icon at 2 units, with the method name as its tooltip.
 */
@Composable
private fun LaunchMethodIcon(launchMethod: LaunchMethodViewState, modifier: Modifier = Modifier) {
  TooltipArea(launchMethod.name, modifier) {
    Image(launchMethod.icon, modifier = Modifier.size(2.unit))
  }
}

/**
 * Lays out an optional launch-method icon followed by content, spaced 1 unit apart, giving content
 * a modifier to apply.
 */
@Composable
private fun StatusLayout(
  launchMethod: LaunchMethodViewState?,
  modifier: Modifier = Modifier,
  content: @Composable (Modifier) -> Unit
) {
  SpacedRow(1.unit, modifier) {
    if (launchMethod != null) {
      alignedByBaseline { LaunchMethodIcon(launchMethod) }
    }

    // Baseline alignment matters only when an icon sits beside the content. Without a launch
    // method the content gets a plain Modifier.
    val contentModifier = if (launchMethod == null) Modifier else Modifier.alignByBaseline()
    content(contentModifier)
  }
}

@Composable
private fun IdleStatus(launchMethod: LaunchMethodViewState?, text: String, modifier: Modifier = Modifier) =
  StatusLayout(launchMethod, modifier) { contentModifier ->
    Text(text, contentModifier)
  }

/**
 * While opening, shows the loader row and, below it, the linked tool's description when one is
 * known, 0.75 units apart.
 */
@Composable
private fun OpeningStatus(
  launchMethod: LaunchMethodViewState?,
  toolState: InstalledToolViewState.ToolDescriptionViewState?,
  modifier: Modifier = Modifier
) = SpacedColumn(0.75.unit, modifier) {
  StatusLayout(launchMethod) {
    // An opening project has no known progress, so the spinner runs indeterminate.
    Loader(it)
  }

  // With no linked tool description, only the loader row is shown.
  if (toolState != null) {
    ProjectToolDescription(toolState, false)
  }
}

/**
 * Builds one menu item per ProjectAction, in the order the project lists them. It then passes
 * those and the open-with items from openWithMenuItems to delimited to form the menu.
 * contextExpandedState is owned by the row, so the row controls whether the menu is open.
 */
@Composable
fun ProjectMenu(model: ProjectListViewModel, project: FileSystemProjectViewState, contextExpandedState: MutableState<Boolean>) {
  val i18n = LocalI18n.current
  val openItems = openWithMenuItems(project.projectId.value, project.launchMethods, model, i18n)

  val actions = project.actions.map {
    when (it) {
      ProjectAction.CollectLogs ->
        MenuItem(i18n.tr("Collect logs"), onClick = {
          model.collectLogs(project.projectId)
        })

      ProjectAction.Hide -> {
        // The same text is used for the item and its hotkey label, so both read alike.
        val hideDropdownItemText = i18n.tr("Hide project from Toolbox App")
        MenuItem(
          text = hideDropdownItemText,
          onClick = { model.markHidden(project.projectId, true) },
        ) {
          // Shows the hide hotkey next to the text. The hotkey itself is bound by ProjectRow while
          // the row is focused.
          MenuItemWithHotkey(projectHide) { Text(hideDropdownItemText) }
        }
      }

      // Offered while no indexing runs; progress is set while one does. The indexing entity
      // requests the run.
      is ProjectAction.IndexWithEmbArk -> MenuItem(i18n.tr("Index project"), enabled = it.progress == null, onClick = changeDatabase {
        IndexingEntity.new(this, it.projectId)
      })

      is ProjectAction.OpenInFileManager -> {
        // The file manager name comes from the OS integration and is placed into the translated
        // label. Clicking opens the action's own path.
        val osIntegrationManager = LocalOsIntegration.current
        MenuItem(
          text = i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
          onClick = { osIntegrationManager.openPath(it.path) }
        )
      }
    }
  }

  ItemMenu(
    tooltip = i18n.tr("Project actions"), expanded = contextExpandedState,
    items = delimited(actions, openItems)
  )
}

/**
 * Button for a project whose path no longer exists. Clicking hides it from the list, and the
 * tooltip names the same hide hotkey that a focused row binds.
 */
@Composable
fun ProjectMenuDeleted(model: ProjectListViewModel, project: FileSystemProjectViewState, interactionSource: MutableInteractionSource) {
  val i18n = LocalI18n.current
  val hint = i18n.tr("Remove project from the list (the project path does not exist)")

  TooltipArea(tooltip = {
    HotkeyTooltip(hint, projectHide)
  }) {
    IconButton(
      GenericImageKeys.close,
      iconSize = 2.unit,
      size = 3.unit,
      contentDescription = hint,
      interactionSource = interactionSource,
      onClick = { model.markHidden(project.projectId, true) }
    )
  }
}

/**
 * An empty filter returns the list as given, in its original order.
 */
private fun <T : ProjectViewState> List<T>.filterAndSortByPriority(filter: String): List<T> {
  if (filter.isEmpty()) {
    return this
  }

  // The leading "*" lets the pattern match from any position in the text, and case is ignored.
  val matcher =
    NameUtil.buildMatcher("*$filter", MatchingMode.IGNORE_CASE)

  // A project is kept when either its name or its description matches.
  return filter {
    listOf(it.name, it.description).any { text ->
      matcher.matches(text)
    }
  }
    .sortedByDescending { project ->
      max(
        matcher.matchingDegree(project.name),
        (matcher.matchingDegree(project.description) * 0.75).toInt()
      )
    }
}

/**
 * Wraps one project as a ListItem keyed by its projectId value. The opening flag comes from the
 * projectViewState passed in, and ProjectsList rebuilds the rows whenever that state changes.
 */
private fun toListItem(
  item: FileSystemProjectViewState,
  projectsViewModel: ProjectListViewModel,
  scope: CoroutineScope,
  onProjectLaunched: () -> Unit,
  statisticsManager: StatisticsManager,
  windowId: String,
  itemContentPadding: PaddingValues,
  projectViewState: ProjectListViewState,
  setDialogState: (NonExistentProjectDialogState) -> Unit
): ListItem = ListItem(item.projectId.value) { modifier ->
  val contains = projectViewState.currentlyOpening.contains(item.projectId)

  Project(
    projectsViewModel,
    item,
    contains,
    onClick = {
      openProjectWithErrorHandling(projectsViewModel, item, scope) { result ->

        when (result) {
          is SafeProjectLauncher.Result.PathDoesNotExist -> {
            setDialogState(NonExistentProjectDialogState(result.projectId, result.path))
          }

          else -> {}
        }

        onProjectLaunched()

      }

      statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
        action = FusEnums.UIAction.LAUNCH
        generator = FusEnums.UIGenerator.MOUSE
        this.windowId = windowId
      }
    },
    itemContentPadding,
    modifier,
    titleContent = {
      ItemTitle(
        it,
        titleTextColor = if (item.deleted) CrystalPalette.General.secondaryText.current else Color.Unspecified,
      )
    }
  )
}
