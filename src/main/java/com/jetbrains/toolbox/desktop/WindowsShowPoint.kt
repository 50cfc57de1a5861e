/*
 * Maps the chosen corner to a pixel just inside the visible screen frame.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.desktop.display.ScreenFrames

internal enum class WindowsShowPoint {
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    fun getOnScreen(screenFrames: ScreenFrames): Point {
        val visibleFrame = screenFrames.visibleScreenFrame
        return when (this) {
            // Subtracting 1 keeps the point inside, because the right and bottom edges are
            // exclusive; for example, right 1920 gives x 1919.
            TOP_RIGHT -> Point(visibleFrame.right - 1, visibleFrame.top)
            BOTTOM_LEFT -> Point(visibleFrame.left, visibleFrame.bottom - 1)
            BOTTOM_RIGHT -> Point(visibleFrame.right - 1, visibleFrame.bottom - 1)
        }
    }
}
