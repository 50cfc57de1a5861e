/*
 * Two composables for a tools list: a two-entry actions menu for one available tool, and a centred
 * "No tools found" message. Both read translated text from localI18n, and the menu also reads
 * localNavigator, so an enclosing composable must provide these locals.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.views.tools.available.ToolOverviewTabs
import com.jetbrains.toolbox.viewmodel.AvailableToolViewState
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.defaultTabHeight

// Actions menu for an available tool: opens its overview or its versions list.
@Composable
fun AvailableToolMenu(availableTool: AvailableToolViewState) {
    // Read once during composition; the click lambdas below capture this navigator and call it
    // later.
    val navigator = localNavigator.current
    val i18n = localI18n.current

    // The trailing lambda draws the trigger icon, and ItemMenu hands it the tooltip to attach.
    ItemMenu(
        i18n.tr("Tool actions"), listOf(
            MenuItem(i18n.tr("About {{toolName}}", "toolName" to availableTool.name)) {
                // Both entries navigate to the same screen with the same tool ID and name; only
                // the starting tab differs, Overview here.
                navigator.navigate(
                    Screen.NewAvailableTool(
                        availableTool.toolId,
                        availableTool.name,
                        ToolOverviewTabs.Overview
                    )
                )
            },
            MenuItem(i18n.tr("Available versions")) {
                // Same screen as above, but it opens on the Versions tab.
                navigator.navigate(
                    Screen.NewAvailableTool(
                        availableTool.toolId,
                        availableTool.name,
                        ToolOverviewTabs.Versions
                    )
                )
            },
        ),
        modifier = Modifier.testTag("availableToolMenu"),
    ) { tooltip ->
        MoreIcon(tooltip, i18n.tr("{{toolName}} menu", "toolName" to availableTool.name))
    }
}

@Composable
private fun NoToolsMessage() {
    val i18n = localI18n.current
    // The bottom padding of defaultTabHeight reserves a strip at the bottom, so the text is
    // centred in the area above it.
    Column(
        modifier = Modifier.fillMaxSize().padding(bottom = defaultTabHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = i18n.tr("No tools found"),
            style = MaterialTheme.typography.subtitle1
        )
    }
}
