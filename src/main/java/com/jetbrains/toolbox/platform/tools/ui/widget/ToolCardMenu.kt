/*
 * Shows an installed tool card's action menu and logs its opening and closing to usage statistics.
 * The parent action context is extended with the tool entity, ToolMenu's actions become menu items
 * against that context, and ItemMenu shows them behind a "more" icon named after the tool. The
 * caller owns the expansion state, so the card can read or toggle it.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.tools.actions.ToolDataKeys
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.ui.actions.ToolMenu
import com.jetbrains.toolbox.ui.localActionContext
import com.jetbrains.toolbox.ui.localAppCoroutineScope
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.actions.actionMenuItems
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.layout.ItemMenu

@Composable
fun ToolCardMenu(entity: InstalledToolEntity, contextExpandedState: MutableState<Boolean>) {
    val i18n = localI18n.current
    val statisticsManager = localStatisticsManager.current
    val parentContext = localActionContext.current

    // Actions from ToolMenu find the tool they act on under ToolDataKeys.installedTool in this
    // derived context.
    val context = parentContext.with(ToolDataKeys.installedTool, entity)

    val items = actionMenuItems(ToolMenu.items(), context, localAppCoroutineScope.current)
    ItemMenu(
        i18n.tr("Tool actions"),
        items,
        onOpen = remember(statisticsManager) {
            {
                // Keyed remember keeps the same callback across recompositions until the
                // statistics manager changes.
                statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                }
            }
        },
        onClose = remember(statisticsManager) {
            {
                // Close is counted on the same popup counter as open and is also tagged as
                // mouse-driven.
                statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
                    action = FusEnums.UIAction.CLOSE
                    generator = FusEnums.UIGenerator.MOUSE
                }
            }
        },
        expanded = contextExpandedState,
        anchorContent = {
            MoreIcon(it, i18n.tr("{{toolName}} menu", "toolName" to entity.toolInfo.name))
        },
    )

}
