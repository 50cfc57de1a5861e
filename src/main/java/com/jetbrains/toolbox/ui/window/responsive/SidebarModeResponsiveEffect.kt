/*
 * Watches the window width and reports a new sidebar mode when a resize crosses into another
 * breakpoint band; the first width seen is only recorded as the baseline.
 */
package com.jetbrains.toolbox.ui.window.responsive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.toolbox.ui.sidebar.SidebarMode

@Composable
fun SidebarModeResponsiveEffect(
    initialSidebarMode: SidebarMode,
    onSidebarModeChange: (SidebarMode) -> Unit,
) {
    val windowWidth = LocalWindowDescriptor.current.size.width
    // Lets the effect read the latest mode without restarting when that mode changes.
    val currentSidebarMode by rememberUpdatedState(initialSidebarMode)
    var prevWindowWidth by remember { mutableStateOf<Dp?>(null) }

    LaunchedEffect(windowWidth) {
        val prev = prevWindowWidth
        // Updated before any early return so the next resize compares against this width.
        prevWindowWidth = windowWidth

        // Skip initial effect run
        if (prev == null) return@LaunchedEffect

        if (windowWidth != prev) {
            val windowIsShrinking = windowWidth < prev

            val newTargetMode = sidebarModeForWidth(windowWidth)
            val prevTargetMode = sidebarModeForWidth(prev)

            // Example: shrinking from 600dp to 520dp moves the target from Full to Compact; the
            // change is reported only if the current mode compares above Compact, otherwise the
            // existing mode is kept.
            when {
                // No change needed
                newTargetMode == prevTargetMode -> return@LaunchedEffect
                // Do not reduce mode ever further when window is getting narrower
                windowIsShrinking && currentSidebarMode <= newTargetMode -> return@LaunchedEffect
                // Do not reduce mode when window is getting wider
                !windowIsShrinking && currentSidebarMode >= newTargetMode -> return@LaunchedEffect
            }
            onSidebarModeChange(newTargetMode)
        }
    }
}
