/*
 * Builds two fading pieces of a tools-column header, a tool count and a new-tools icon, plus two
 * helpers that fill usage-statistics event fields. The helpers change their receiver in place, so
 * callers pass an event object and read it back afterwards.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.plugins.getFusId
import com.jetbrains.toolbox.platform.tools.ToolId
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.HSpacer

// Fading content of the column header: the number of tools in the column.
@Composable
private fun AnimatedVisibilityScope.columnHeaderCountContent(toolsCount: Int) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // Leading gap keeps the count apart from whatever comes before it in the header.
        HSpacer(0.75.unit)
        Text(toolsCount.toString())
    }
}

// Fading content of the column header: the marker for newly launched tools.
@Composable
private fun AnimatedVisibilityScope.columnHeaderNewToolsContent(i18n: I18n) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        HSpacer(1.unit)
        // The tooltip text goes through tr, so it is shown translated.
        TooltipArea(tooltip = i18n.tr("New tools launched")) {
            Icon("@svg(apps-panel/new.svg)")
        }
    }
}

private fun FusFieldDescriptions.UITabAction.applyUiTabAction(
    eventGenerator: FusEnums.UIGenerator,
    eventType: FusEnums.ToolType,
    windowId: String,
) {
    // The action is always LAUNCH; only the generator, type and window come from the caller.
    action = FusEnums.UIAction.LAUNCH
    generator = eventGenerator
    type = eventType
    // The this prefix is needed because the parameter shadows the property of the same name.
    this.windowId = windowId
}

private fun FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent.applyRemoteToolEvent(
    remoteEnvId: DevEnvironmentId,
    toolId: ToolId,
    toolBuild: BuildNumber,
) {
    // The plugin id comes from the environment's provider, not from the tool.
    pluginId = remoteEnvId.providerId.getFusId()
    environmentId = remoteEnvId.environmentId
    product = toolId
    build = toolBuild
}
