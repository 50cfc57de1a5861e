/*
 * Private helpers for a tools list screen. A composable label shows an installed tool's version,
 * or an opening message. Other helpers match a search filter, format version strings with an
 * optional build number, and wrap content in a subcomposition sized to its largest child. The
 * telemetry helpers only assign fields on the record passed in.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.SubcomposeLayout
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.fus.FusEnums.ToolType
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UISettings
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UITabAction
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.viewmodel.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.SecondaryText

@Composable
private fun VersionLabel(
  opening: Boolean,
  i18n: I18n,
  entry: InstalledToolViewState
) {
  // The settings flow is only read while the tool is not opening, so the opening message never
  // depends on settings.
  val text = if (opening) {
    i18n.tr("Opening…")
  }
  else {
    val settingsManager = LocalSettingsManager.current
    val settings = settingsManager.settings.collectAsState().value
    // When showBuild is set, version "1.2" and build "345" render as "1.2 345"; otherwise the
    // label is just "1.2".
    val showBuild = settings.internal.showInstalledBuild

    "${entry.version}${if (showBuild) " ${entry.build}" else ""}"
  }

  SecondaryText(text)
}

/**
 * A tool is kept if the filter matches any one of name, version or build; checks stop at the first
 * match.
 */
private fun InstalledToolViewState.matches(filter: String): Boolean {
  return name.valueMatches(filter)
    || version.valueMatches(filter)
    || build.valueMatches(filter)
}

private fun getToolVersion(version: String, build: BuildNumber?): String {
  // Version "1.2" with a build renders as "1.2 (" plus the build's string form plus ")"; a null
  // build leaves the version unchanged.
  return if (build != null) {
    version + " (" + build + ")"
  } else {
    version
  }
}

private fun getToolVersion(item: InstalledToolViewState.UpdateItem, withBuild: Boolean): String {
  // Passing withBuild as false sends null on, so the result is the bare versionName.
  val buildPostfix = if (withBuild) item.distributionId.buildNumber else null
  return getToolVersion(item.distributionId.versionName, buildPostfix)
}

@Composable
private fun withSubcomposition(compositionSlotId: Any = "withSubcomposition", content: @Composable () -> Unit) {
  // Every child is measured with the same constraints and placed at the top-left, so children
  // overlap. The layout takes the largest width and height, or 0 when there are no children.
  SubcomposeLayout { constraints ->
    // subcompose can only be called from the measure block
    val placeables = subcompose(compositionSlotId, content).map { it.measure(constraints) }
    val width = placeables.maxOfOrNull { it.width } ?: 0
    val height = placeables.maxOfOrNull { it.height } ?: 0
    layout(width, height) {
      placeables.forEach { it.place(0, 0) }
    }
  }
}

/**
 * Overwrites action, generator and type on the given record in place.
 */
private fun openToolTelemetryApplyAction(generator: UIGenerator, type: ToolType, action: UITabAction) {
  action.action = UIAction.LAUNCH
  action.generator = generator
  action.type = type
}

private fun updateApplication(toolsListViewModel: ToolsListViewModel, tool: InstalledToolViewState) {
  toolsListViewModel.updateApplication(tool.channelId)
}

private fun availableToolRow(it: LayoutCoordinates) = Unit

private fun UIToolAction.telemetryApplyAction(availableTool: AvailableToolViewState) {
  action = UIAction.OPEN
  generator = UIGenerator.MOUSE
  tool = availableTool.toolId
}

private fun UISettings.telemetryApplyAction() {
  action = UIAction.OPEN
  generator = UIGenerator.MOUSE
}

private fun UIToolAction.telemetryToolTab(toolState: InstalledToolViewState) {
  action = UIAction.OPEN
  generator = UIGenerator.MOUSE
  source = UISource.TOOL_TAB
  withTool(toolState.toolId, toolState.build)
}
