/*
 * Remembers the update-all content used inside the fade animation: a hotkey-enabled box wrapping
 * the update-all link. The hotkey path runs rememberToolsListUpdateAllAction, which calls
 * updateAll without logging. The mouse path goes through ToolsTabUpdateAllLink, which logs a
 * statistics event first.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.navigation.updateAll
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.hotkeys.BoxWithHotkey

@Composable
internal fun rememberUpdateAllFadeContent(
    i18n: I18n,
    toolsListViewModel: ToolsListViewModel,
    statisticsManager: StatisticsManager
): @Composable AnimatedVisibilityScope.() -> Unit {
    return remember<@Composable AnimatedVisibilityScope.() -> Unit>(i18n, toolsListViewModel, statisticsManager) {
        {
            // One translated string serves as both the link label and the hotkey tooltip.
            val buttonText = i18n.tr("Update all")
            BoxWithHotkey(
                hotkey = updateAll,
                tooltip = buttonText,
                action = rememberToolsListUpdateAllAction(toolsListViewModel)
            ) {
                ToolsTabUpdateAllLink(buttonText, statisticsManager, toolsListViewModel)
            }
        }
    }
}
