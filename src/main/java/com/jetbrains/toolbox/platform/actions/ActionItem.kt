package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.api.localization.LocalizableString

sealed class ActionItem {
    /**
     * Refers to an action by id only. The shortcut is set per menu item.
     */
    data class Item(val actionId: ActionId, val shortcut: MenuShortcut? = null) : ActionItem()
    /**
     * Nested submenu. Items may contain further Sub entries.
     */
    data class Sub(val name: LocalizableString, val items: List<ActionItem>) : ActionItem()
    data object Separator : ActionItem()
    /** A non-clickable title over the items that follow it. */
    data class Header(val name: LocalizableString) : ActionItem()
}
