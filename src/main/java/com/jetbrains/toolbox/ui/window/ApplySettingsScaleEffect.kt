package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

// The caller stores the new scale, so a repeat run with the same settings does nothing.
internal fun rescaleWindow(windowState: WindowState, anchor: Alignment, latestPosition: WindowPosition, latestSize: DpSize, currentScale: Float, settingsScale: Float) {
    // Going from 1.0 to 1.25 gives 1.25, so 800x600 dp becomes 1000x750 around the anchor.
    val scale = settingsScale / currentScale
    windowState.updateRect(WindowRect(latestPosition, latestSize).updateSize(latestSize * scale, anchor))
}
