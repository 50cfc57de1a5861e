/*
 * Pairs a screen's full bounds with its inset-reduced visible area.
 */
package com.jetbrains.toolbox.desktop.display

import com.jetbrains.toolbox.desktop.Rect

data class ScreenFrames(
    val screenFrame: Rect, val visibleScreenFrame: Rect
)
