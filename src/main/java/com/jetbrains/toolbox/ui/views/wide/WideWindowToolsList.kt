/*
 * Shows a filterable tools list in a clipped column, where a text input holds the filter and the
 * list receives its current text. The filter is cleared whenever a tool is launched or starts
 * installing.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.ui.navigation.title
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.decorations.focusClearer
import org.jetbrains.crystal.islandShape

@Composable
fun WideWindowToolsList(toolsList: ToolsListViewModel, modifier: Modifier = Modifier) {
  // TextFieldValue.Saver keeps text and selection across recreation; the field starts empty.
  val toolFilter = rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
  val scrollState = rememberScrollState()

  // Keyed on toolFilter so one callback is reused across recompositions; it writes only when text
  // is non-empty, skipping a needless state change.
  val clearFilter = remember(toolFilter) {
    fun() {
      if (toolFilter.value.text.isNotEmpty()) {
        toolFilter.value = TextFieldValue("")
      }
    }
  }

  // Clear filter field on various user events
  Column(modifier = modifier.fillMaxWidth().clip(islandShape).focusClearer(),
         verticalArrangement = Arrangement.Top,
         horizontalAlignment = Alignment.Start) {
    // Each edit replaces the whole TextFieldValue, so ToolsList recomposes with the new filter
    // text.
    Input(toolFilter.value, Modifier.fillMaxWidth(), onValueChange = { toolFilter.value = it }, placeholder = Tab.Tools.title)
    ToolsList(
      toolsListViewModel = toolsList,
      filter = toolFilter.value.text,
      scrollState = scrollState,
      onToolLaunched = clearFilter,
      onToolInstalling = clearFilter,
    )
  }
}
