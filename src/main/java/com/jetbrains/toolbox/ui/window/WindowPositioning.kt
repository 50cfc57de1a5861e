/*
 * Places the main window centred on, or in a caller-computed region of, the visible frame of the
 * screen it currently occupies. Both actions resolve window state and screen via
 * getMainWindowScreenFrame and return silently if either is missing. They then write position,
 * size where given, and Floating placement through the ChangeScope.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.Rect
import com.jetbrains.toolbox.desktop.getScreenFrames

context(changeScope: ChangeScope)
fun centerMainWindowOnScreen() {
    val (windowState, screen) = getMainWindowScreenFrame() ?: return

    val size = windowState.size

    // Example: a frame 1920 wide with left 1920 and a window 800 wide give relativeX 560 and x
    // 2480; dp values are truncated to whole ints.
    val relativeX = (screen.width - size.width.value.toInt()) / 2
    val relativeY = (screen.height - size.height.value.toInt()) / 2
    val x = screen.left + relativeX
    val y = screen.top + relativeY

    windowState.setPosition(changeScope, WindowPosition.Absolute(x.dp, y.dp))
    windowState.setPlacement(changeScope, WindowPlacement.Floating)
}

context(changeScope: ChangeScope)
fun moveMainWindowToRegion(regionCalculator: (Rect) -> WindowRegion) {
    val (windowState, screen) = getMainWindowScreenFrame() ?: return

    val region = regionCalculator(screen)

    windowState.setPosition(changeScope, WindowPosition.Absolute(region.x.dp, region.y.dp))
    windowState.setSize(changeScope, DpSize(region.width.dp, region.height.dp))
    windowState.setPlacement(changeScope, WindowPlacement.Floating)
}

fun getMainWindowScreenFrame(): Pair<WindowStateEntity, com.jetbrains.toolbox.desktop.Rect>? {
    val windowState = WindowStateEntity.getOrNull(KnownWindowIds.mainWindow) ?: return null

    val windowPosition = windowState.position
    // Any non-absolute position falls back to Point.zero, so the screen containing the origin is
    // chosen.
    val point = when (windowPosition) {
        is WindowPosition.Absolute -> Point(windowPosition.x.value.toInt(), windowPosition.y.value.toInt())
        else -> Point.zero
    }

    val screenFrames = getScreenFrames(point) ?: return null
    val screen = screenFrames.visibleScreenFrame ?: return null

    return Pair(windowState, screen)
}
