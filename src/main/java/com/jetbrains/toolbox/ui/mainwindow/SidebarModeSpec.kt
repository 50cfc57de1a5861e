/*
 * Pairs a sidebar mode with an animated flag that defaults to false.
 */
package com.jetbrains.toolbox.ui.mainwindow

import com.jetbrains.toolbox.ui.sidebar.SidebarMode

data class SidebarModeSpec(
    val mode: SidebarMode,
    val animated: Boolean = false,
)
