/*
 * Renders one available-tool row by filling the slots of NewTool: an icon with an optional
 * onboarding callout, a vendor caption, a description, and an actions area holding an install
 * tooltip, a spacer and a menu. Clicking the row logs a usage counter and then opens the tool's
 * detail screen. Navigation, statistics and translation come from composition locals.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.AvailableToolViewState
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import com.jetbrains.app.desktop.compose.unit

// Draws one available tool with its icon, description, install tooltip and menu.
@Composable
fun AvailableTool(
    availableTool: AvailableToolViewState,
    parentToggling: Boolean,
    suppressOnboarding: Boolean,
    modifier: Modifier = Modifier,
    install: () -> Unit
) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // This stays null when the tool has no vendor, so NewTool then gets no vendor caption.
    val vendor = availableTool.vendor?.let {
        i18n.tr("by {{vendor}}", "vendor" to it)
    }

    val fresh = availableTool.isFresh
    // Fresh tools get a positioning modifier chained onto the caller's modifier, but only while
    // the parent is not toggling. Otherwise the caller's modifier passes through unchanged.
    val freshMarker = if (availableTool.isFresh && !parentToggling) modifier.onGloballyPositioned { } else modifier
    val hasVersionName = availableTool.accessibleContent.localize(i18n)

    NewTool(
        name = availableTool.name,
        accessibleContent = hasVersionName,
        modifier = freshMarker,
        icon = {
            Box {
                ToolIcon(availableTool.icon, it)
                // The callout shares the icon's Box, so it is layered over the icon rather than
                // laid out beside it.
                if (!suppressOnboarding) {
                    AvailableToolsCallout()
                }
            }
        },
        vendor = vendor,
        isFresh = fresh,
        onMouseClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                // The counter is logged with the tool id before navigation happens.
                toolId(availableTool.toolId)
            }
            navigator.navigate(Screen.NewAvailableTool(availableTool.toolId, availableTool.name))
        },
        description = {
            SecondaryText(availableTool.description)
        },
        actions = {
            TooltipArea(
                i18n.tr(
                    "Install the latest stable version {{version}} ({{build}})",
                    "version" to availableTool.stableVersionName,
                    "build" to availableTool.latestBuildNumber
                )
            ) {
                // The install callback is handed through unchanged.
                AvailableToolTooltipContent(i18n, availableTool, statisticsManager, install)
            }

            Spacer(modifier = Modifier.width(0.5.unit))

            AvailableToolMenu(availableTool)
        }
    )
}
