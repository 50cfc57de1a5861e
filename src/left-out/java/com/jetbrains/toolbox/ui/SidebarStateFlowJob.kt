package com.jetbrains.toolbox.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/**
 * Sets up a flow to track sidebar state changes and report them to telemetry.
 *
 * This function monitors both the sidebar visibility mode and its width, debouncing
 * rapid changes to avoid flooding the telemetry system.
 *
 * @param sidebarWidth The current width of the sidebar in pixels
 * @param sidebarModeCopy The current copy of the sidebar mode
 * @param toolboxUi The UI used for logging telemetry events
 */
internal suspend fun collectSidebarState(
    sidebarWidth: Float,
    sidebarModeCopy: MutableState<SidebarMode>,
    toolboxUi: ToolboxUi,
) {
    // Only sidebarModeCopy is snapshot state here, so this flow fires on mode changes only.
    // sidebarWidth is read once, and its fractional part is truncated (240.7 becomes 240).
    // Hidden→Compact→Full within 500 ms logs only Full. A value equal to the last one logged is
    // not logged again.
    snapshotFlow {
        val currentSidebarMode = sidebarModeCopy.value
        val currentWidth = if (currentSidebarMode == SidebarMode.Full) sidebarWidth.toInt() else null
        Pair(currentSidebarMode, currentWidth)
    }
        // skip the current state, report only changes
        .drop(1)
        .debounce(500.milliseconds)
        .distinctUntilChanged()
        .collect(SidebarStateCollector(toolboxUi))
}
