/*
 * Builds the Toggle Sidebar action, which is shown only for the main window, reports whether the
 * sidebar is in full mode, and flips the stored sidebar state when invoked.
 */
package com.jetbrains.toolbox.ui.window.actionMenu

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.ActionToggle
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.sidebar.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.ui.window.KnownWindowIds
import fleet.kernel.change
import kotlinx.coroutines.launch

fun toggleSidebarAction(): Action {
    return buildAction(UIActions.toggleSidebar, trl("Toggle Sidebar")) {
        val windowId = required(UIDataKeys.windowId)
        dynamic {
            hidden = getValue(windowId) != KnownWindowIds.mainWindow

            val sidebarEntity = MainSidebarStateEntity.singleOrNull()
            // With no sidebar entity yet, isExpanded is false, so the toggle shows as off.
            val isExpanded = sidebarEntity?.mode == SidebarMode.Full

            toggle = ActionToggle.fromBoolean(isExpanded)
            callback {
                // The state change runs in a launched coroutine, so the callback returns without
                // waiting for it.
                coroutineScope.launch {
                    change { MainSidebarStateEntity.toggleState() }
                }
            }
        }
    }
}
