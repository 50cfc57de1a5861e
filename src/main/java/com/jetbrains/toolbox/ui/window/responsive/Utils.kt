/*
 * Maps a window width to the sidebar mode for its breakpoint band.
 */
package com.jetbrains.toolbox.ui.window.responsive

import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.sidebar.SidebarMode

fun sidebarModeForWidth(width: Dp): SidebarMode {
    // Example: 560dp gives Full, 520dp Compact, anything under 496dp Hidden.
    return when {
        width >= Breakpoints.FullMax -> SidebarMode.Full
        width >= Breakpoints.Full -> SidebarMode.Full
        width >= Breakpoints.Compact -> SidebarMode.Compact
        else -> SidebarMode.Hidden
    }
}
