package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

@Composable
private fun CollapsibleColumnScope.collapsibleToolsBody(
  availableToolsLoading: Boolean,
  filteredAvailableTools: List<ToolDescription>,
  connectedToTbe: Boolean,
  toolsListViewModel: ToolsListViewModel,
  onToolInstalling: () -> Unit,
  togglingState: MutableState<Boolean>,
) {

  // Top-start alignment stacks the three panes in one spot, so a pane fading out overlaps the one
  // fading in instead of pushing it down.
  Box(contentAlignment = Alignment.TopStart) {

    // The three conditions cannot hold together: loading, loaded but empty, loaded with tools. So
    // at most one pane is shown at a time.
    FadeInOut(availableToolsLoading) {
      Text(
        text = "Loading available tools...",
        style = ToolboxUi.typography.secondaryRegular
      )
    }

    // An empty list shows the notice only after loading ends, so a list that starts empty does not
    // flash the notice during the first fetch.
    FadeInOut(!availableToolsLoading && filteredAvailableTools.isEmpty()) {
      connectedTbeNotice(connectedToTbe, this)
    }

    FadeInOut(!availableToolsLoading && filteredAvailableTools.isNotEmpty()) {
      availableToolsList(
        toolsListViewModel,
        filteredAvailableTools,
        onToolInstalling,
        togglingState,
      )
    }
  }

}

@Composable
private fun collapsibleToolsSection(
  i18n: I18n,
  toolsListViewModel: ToolsListViewModel,
  internalSettings: InternalSettings,
  hideAvailableTools: () -> Unit,
  filteredAvailableTools: List<ToolDescription>,
  finalAvailableToolsVisibility: State<Boolean>,
  togglingState: MutableState<Boolean>,
  availableToolsLoading: Boolean,
  connectedToTbe: Boolean,
  onToolInstalling: () -> Unit,
) {

  // Whether the column is expanded comes from finalAvailableToolsVisibility, and closing it calls
  // hideAvailableTools. Header and content toggles are reported through togglingState.
  CollapsibleColumn(
    header = {
      toolsListHeader(
        filteredAvailableTools,
        finalAvailableToolsVisibility,
        i18n,
        hideAvailableTools,
        toolsListViewModel,
        internalSettings,
      )
    },
    headerTitle = i18n.tr("List of available tools"),
    modifier = Modifier.highlightable(AvailableToolsList, ThemeColor(Color.Transparent))
      .let {
        // Local lists fed from a non-production source get a red frame
        if (!toolsListViewModel.isRemote && internalSettings.toolFeedSource != ToolFeedSource.PRODUCTION)
          it.border(2.dp, CrystalPalette.Statuses.red.current, RoundedCornerShape(getUnit(1)))
        else it
      },
    expanded = isAvailableToolsVisible(finalAvailableToolsVisibility),
    onClosed = hideAvailableTools,
    headerToggled = remember { { togglingState.headerToggled(it) } },
    contentToggled = remember { { togglingState.contentToggled(it) } },
  ) {
    collapsibleToolsBody(
      availableToolsLoading,
      filteredAvailableTools,
      connectedToTbe,
      toolsListViewModel,
      onToolInstalling,
      togglingState
    )
  }
}
