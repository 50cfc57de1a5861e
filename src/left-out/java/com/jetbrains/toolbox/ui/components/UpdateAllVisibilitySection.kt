/*
 * Builds and remembers a composable that fades the update-all content in and out. Visibility is
 * worked out again on each composition from the filter and the current installed tools list. If a
 * tool leaves Idle or loses its update, and no other tool qualifies, the section hides.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.animations.FastFadeInOut

@Composable
internal fun rememberUpdateAllVisibilitySection(
    filter: String,
    installedTools: State<List<InstalledToolViewState>>,
    i18n: I18n,
    toolsListViewModel: ToolsListViewModel,
    statisticsManager: StatisticsManager
): @Composable () -> Unit {
    // The State holder is a key, not its value, so the lambda survives list changes and reads
    // installedTools.value during composition instead.
    return remember<@Composable () -> Unit>(filter, installedTools, i18n, toolsListViewModel, statisticsManager) {
        {
            // Visible only without a filter and while some idle tool has an update
            FastFadeInOut(
                visible = filter.isEmpty() && installedTools.value.any { it.updateItem != null && it.state is ChannelState.Idle },
                content = rememberUpdateAllFadeContent(i18n, toolsListViewModel, statisticsManager)
            )
        }
    }
}
