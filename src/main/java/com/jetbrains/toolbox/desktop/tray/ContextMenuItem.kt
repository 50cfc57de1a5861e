/*
 * Pairs a context-menu label with a no-argument action.
 */
package com.jetbrains.toolbox.desktop.tray

data class ContextMenuItem(val text: String, val action: () -> Unit)
