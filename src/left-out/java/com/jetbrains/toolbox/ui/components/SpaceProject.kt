/*
 * Renders one repository row and the clone menu beside it. SpaceProject passes a remembered,
 * wrapped subtitle, the name and the icon to MiddleItem, and puts SpaceCloneMenu in its right
 * actions. The menu has a header entry and then one entry for each launch method. Picking an entry
 * launches cloneProject in a coroutine scope tied to the composition. Whether the menu is open is
 * remembered state that the split button toggles.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.SpaceRepositoryViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SplitButton
import com.jetbrains.app.desktop.compose.unit

@Composable
fun SpaceProject(
  model: ProjectListViewModel,
  project: SpaceRepositoryViewState,
  itemContentPaddings: PaddingValues,
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null,
) {
  // Remembered with the subtitle as key, so the subtitle is wrapped when the item is first composed, and
  // a later subtitle for the same item is re-wrapped.
  val displaySubtitle by remember(project.subtitle) { mutableStateOf(breakable(project.subtitle)) }
  // Remembered so the same interaction source survives recomposition and MiddleItem keeps its
  // interaction state.
  val interactionSource = remember { MutableInteractionSource() }

  MiddleItem(
    modifier = modifier,
    title = {
      ItemTitle(
        titleText = project.name,
        selectable = false
      )
    },
    icon = {
      ProjectIcon(
        null,
        name = project.name,
        subtitle = project.subtitle,
        size = it
      )
    },
    rightActions = { SpaceCloneMenu(model, project) },
    onClick = onClick,
    content = { Text(displaySubtitle) },
    contentPadding = itemContentPaddings,
    interactionSource = interactionSource
  )
}

@Composable
private fun SpaceCloneMenu(model: ProjectListViewModel, project: SpaceRepositoryViewState) {
  // Clone work runs in this scope, so coroutines started from menu clicks are cancelled when the
  // menu leaves the composition.
  val scope = rememberCoroutineScope()
  val i18n = LocalI18n.current
  // The header wording depends on alreadyCloned, so repeat clones are labelled as such.
  val name = (if (project.alreadyCloned) {
    i18n.tr("Clone again with:")
  } else {
    i18n.tr("Clone with:")
  })

  // The header always comes first. With two launch methods the menu has three items, and with none
  // it shows only the header.
  val menuItems = listOf(MenuItem(
    name = name,
    headerItem = true,
  )) + project.launchMethods.map { item ->
    MenuItem(
      onClick = {
        scope.launch {
          cloneProject(model, project, item)
        }
      },
      label = { _ ->
        Row(verticalAlignment = Alignment.Top) {
          ImageFromData(
            data = item.icon,
            modifier = Modifier.size(3.unit),
            contentDescription = null
          )
          Spacer(modifier = Modifier.width(1.unit))
          Text(item.name)
        }
      },
      name = item.name,
    )
  }
  // Local to this menu and remembered. Menu reads and writes it through expandedState.
  val expanded = remember { mutableStateOf(false) }
  Menu(
    modifier = Modifier.testTag("Clone dropdown"),
    items = menuItems,
    expandedState = expanded,
    onDismissRequest = null
  ) {
    // Clicking toggles expanded. The button is disabled while the menu is open, so it cannot be
    // toggled again until the menu closes.
    SplitButton(
      onClick = { expanded.value = !expanded.value },
      enabled = !expanded.value,
      content = { cloneSplitButtonContent(i18n) })
  }
}

/**
 * A top-level value, built once, that maps inline content ids to the icon content
 * getTitleIconContent builds around SpaceIcon.
 */
val titleSpaceIconContent: Map<String, InlineTextContent> = getTitleIconContent {
  SpaceIcon()
}
