/*
 * Builds the action that, from the tray widget, brings up the main window and records a usage
 * counter. The action takes the current window id from context. Its dynamic block hides the action
 * for any other window. Its callback starts a transaction that writes a show request, then logs
 * the counter without waiting for that transaction.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import fleet.kernel.change
import kotlinx.coroutines.launch

@Suppress("ActionBuilderExtensionInPresentationOrActionScopeWarning")
fun widgetOpenFullAppAction(statisticsManager: StatisticsManager): Action = buildAction(UIActions.widgetOpenFullApp, trl("Open Toolbox App")) {
    // Window id required from the action's context; both the visibility check and the counter
    // entry read its value.
    val windowId = required(UIDataKeys.windowId)

    dynamic {
        // Only offered from the tray widget
        isHidden = windowId.value != KnownWindowIds.trayWidget

        callback {
            // The launch is not awaited, so the counter below may be logged before the show
            // request is applied.
            coroutineScope.launch {
                change {
                    WindowShowRequestEntity.requestShow(KnownWindowIds.mainWindow)
                }
            }
            statisticsManager.logger.log(Fus.Counters.WindowManagement.openInMainWindowAction, windowId.value.name)
        }
    }
}
