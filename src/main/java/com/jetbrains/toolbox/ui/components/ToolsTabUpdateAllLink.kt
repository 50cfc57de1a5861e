/*
 * Renders the update-all link. A click logs an UPDATE_ALL mouse event to the tools counter and
 * then calls updateAll on the view model.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.LinkButton

@Composable
internal fun ToolsTabUpdateAllLink(
    buttonText: String,
    statisticsManager: StatisticsManager,
    toolsListViewModel: ToolsListViewModel
) {
    LinkButton(
        text = buttonText,
        onClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
                // Only action and generator are set; no tool id or build is attached.
                action = FusEnums.UIAction.UPDATE_ALL
                generator = FusEnums.UIGenerator.MOUSE
            }

            toolsListViewModel.updateAll()
        },
    )
}
