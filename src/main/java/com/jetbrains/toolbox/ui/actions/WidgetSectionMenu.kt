/*
 * Lists a widget section's menu entries in order: Hide, a separator, then the dummy action.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.platform.actions.ActionItem

object WidgetSectionMenu {
    fun items(): List<ActionItem> = listOf(
        ActionItem.Item(UIActions.sectionHide, null),
        ActionItem.Separator,
        ActionItem.Item(UIActions.dummyAction, null)
    )
}
