/*
 * Sealed menu entry type; Action defaults to enabled with an empty perform.
 */
package com.jetbrains.toolbox.desktop.tray

sealed class MenuItem {
    data class Action(
        val title: String,
        val enabled: Boolean = true,
        val perform: () -> Unit = {}
    ) : MenuItem()
}
