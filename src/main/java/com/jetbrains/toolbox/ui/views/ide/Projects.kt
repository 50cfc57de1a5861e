/*
 * Builds the welcome screen's project area in Compose: a row of three equal action tiles and a
 * scrollable list of projects. ProjectActions and ProjectsList both take a WelcomeScreenModel and
 * only forward clicks to it: creating, opening, cloning and launching projects. The list reads its
 * rows from WelcomeScreenViewState.projects and draws each as a ProjectItem with an icon, a name
 * line, a directory line and a per-project menu. Labels go through tr from LocalI18n, and sizes
 * are multiples of getUnit.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.projects.ProjectIcon
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel
import com.jetbrains.toolbox.viewmodel.WelcomeScreenViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectImageIconData

import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.Icon
import com.jetbrains.toolbox.platform.images.GenericImageKeys

/**
 * Every action tile uses this label style through LocalTextStyle, so the text lambdas passed to
 * ProjectAction need no styling of their own.
 */
private val ProjectActionTextStyle = TextStyle(
  fontSize = 13.sp,
  fontWeight = FontWeight.Medium,
)

@Composable
fun ProjectActions(model: WelcomeScreenModel, modifier: Modifier = Modifier) = with(LocalI18n.current) {
  // IntrinsicSize.Max measures the tallest tile first, and fillMaxHeight in ProjectAction
  // stretches the others to match. If one translated label wraps to two lines, all three tiles
  // grow together.
  SpacedRow(spacing = getUnit(1), modifier = modifier.height(IntrinsicSize.Max)) {
    ProjectAction(
      icon = {
        Icon(
          key = GenericImageKeys.add,
          size = it,
          contentDescription = null,
        )
      },
      text = { Text(tr("New project\u2026")) },
      onClick = model::createProject,
    )
    ProjectAction(
      icon = {
        Icon(
          key = GenericImageKeys.Folder,
          size = it,
          contentDescription = null
        )
      },
      text = { Text(tr("Open\u2026")) },
      onClick = model::openProject,
    )
    ProjectAction(
      icon = {
        Icon(
          key = GenericImageKeys.download,
          size = it,
          contentDescription = null
        )
      },
      text = { Text(tr("Get from VCS\u2026")) },
      onClick = model::cloneFromVcs,
    )
  }
}

/**
 * weight(1f) gives each tile an equal share of the row width after spacing. The icon lambda
 * receives the size to draw at, which is getUnit(2), instead of choosing its own.
 */
@Composable
private fun RowScope.ProjectAction(
  icon: @Composable (Dp) -> Unit,
  text: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  onClick: () -> Unit,
) = Island(
  paddingValues = PaddingValues(),
  modifier = modifier.weight(1f).fillMaxHeight(),
) {
  // The clickable area fills the whole island, and its ripple uses islandCornerRadius so the
  // feedback follows the island's rounded corners. Padding comes after clickable in the chain, so
  // the padded margin also reacts to clicks.
  SpacedColumn(
    spacing = getUnit(1.5),
    modifier = Modifier
      .clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = rememberDefaultIndication(islandCornerRadius),
        role = Role.Button,
        onClick = onClick,
      )
      .pointerHoverIcon(PointerIcon.Hand)
      .fillMaxSize()
      .padding(getUnit(1.5)),
  ) {
    // Sets content alpha to 1 so the icon is drawn at full opacity instead of inheriting a lower
    // alpha from an outer provider.
    CompositionLocalProvider(LocalContentAlpha provides 1f) {
      icon(getUnit(2))
    }
    CompositionLocalProvider(LocalTextStyle provides ProjectActionTextStyle) {
      text()
    }
  }
}

@Composable
fun ProjectsList(model: WelcomeScreenModel, state: WelcomeScreenViewState) = Island(
  paddingValues = PaddingValues(),
  modifier = Modifier.fillMaxSize()
) {
  // One LazyListState drives both the LazyColumn and the scrollbar adapter, which keeps the
  // scrollbar in step with the list's real scroll position.
  val listState = rememberLazyListState()
  VerticalScrollable(
    scrollbarAdapter = rememberScrollbarAdapter(listState),
    modifier = Modifier.fillMaxSize()
  ) {
    val items = state.projects
    LazyColumn(
      state = listState,
      contentPadding = PaddingValues(getUnit(1))
    ) {
      // Rows are keyed by project path, so each row's remembered state stays with its project when
      // the list reorders. LazyColumn rejects duplicate keys, so two projects with the same path
      // would fail here.
      items(items.size, key = { items[it].path }) { item ->
        val project = items[item]
        ProjectItem(project = project, onLaunchProject = model::launchProject)
      }
    }
  }
}

private val ProjectItemNameTextStyle = TextStyle(
  fontSize = 13.sp,
  fontWeight = FontWeight.Bold,
)

private val ProjectItemPathTextStyle = TextStyle(
  fontSize = 12.sp,
  fontWeight = FontWeight.Medium,
)

/**
 * Clicking anywhere on the row passes the project's id, not the project itself, to
 * onLaunchProject. The end padding is only half a unit, and the row ends with the menu icon in its
 * own 4-unit container.
 */
@Composable
private fun ProjectItem(
  project: FileSystemProject,
  modifier: Modifier = Modifier,
  onLaunchProject: (ProjectId) -> Unit,
) = Row(
  modifier = modifier
    .clickable(
      interactionSource = remember { MutableInteractionSource() },
      indication = rememberDefaultIndication(getUnit(1)),
      onClick = {
        onLaunchProject(project.id)
      },
    )
    .pointerHoverIcon(PointerIcon.Hand)
    .fillMaxWidth()
    .padding(start = getUnit(2), top = getUnit(1.5), end = getUnit(0.5), bottom = getUnit(1.5)),
) {
  // Uses the project's own icon set unless it equals IconSet.EMPTY. In that case the icon falls
  // back to an avatar built from the name and the path string.
  val iconData = project.iconSet.takeIf { it != IconSet.EMPTY }?.let {
    ProjectImageIconData(it)
  } ?: ProjectAvatarIconData(project.name, project.path.toString())
  // The fixed 4-unit box keeps the text column at the same offset whichever kind of icon is shown.
  Box(modifier = Modifier.size(getUnit(4)), contentAlignment = Alignment.Center) {
    ProjectIcon(iconData, deleted = project.deleted)
  }
  HSpacer(width = getUnit(1.5))
  SpacedColumn(getUnit(1), modifier = Modifier.weight(1f)) {
    CompositionLocalProvider(LocalTextStyle provides ProjectItemNameTextStyle) {
      // A deleted project's name uses the secondary text color. Otherwise Color.Unspecified lets
      // the text take its color from the surrounding style.
      Text(project.name, color = if (project.deleted) CrystalPalette.General.secondaryText.current else Color.Unspecified)
    }
    // The secondary color is copied into the style itself, so the second line always uses it,
    // whether or not the project is deleted.
    CompositionLocalProvider(LocalTextStyle provides ProjectItemPathTextStyle.copy(color = CrystalPalette.General.secondaryText.current)) {
      Text("${project.directory.name} \u2022 main")
    }
  }
  HSpacer(width = getUnit(0.5))
  ProjectMenu(project)
}

@Composable
private fun ProjectMenu(
  project: FileSystemProject,
) = with(LocalI18n.current) {
  // The menu label includes the file manager name from LocalOsIntegration, and its single action
  // opens the project path there.
  val osIntegrationManager = LocalOsIntegration.current
  val items = listOf(
    MenuItem(
      text = tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
      onClick = { osIntegrationManager.openPath(project.path) }
    ),
  )
  // The anchor is the "more" icon, whose 4-unit container matches the size of the project icon
  // box.
  Menu(items, anchorIndication = rememberDefaultIndication(getUnit(0.5))) {
    Icon(
      containerSize = getUnit(4),
      key = GenericImageKeys.more,
      contentDescription = null,
    )
  }
}
