/*
 * Uses the default screen, or the screen under the mouse if there is none (the origin if the mouse
 * position is unknown). It returns null when neither gives screen frames, and otherwise returns
 * the point derived from that screen's insets.
 */
package com.jetbrains.toolbox.desktop.tray

import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.display.DisplayManager
import com.jetbrains.toolbox.desktop.display.ScreenFrames
import com.jetbrains.toolbox.desktop.getMouseLocation
import com.jetbrains.toolbox.desktop.getShowPointByInsets

fun calcTrayWidgetShowLocation(): Point? {
    val screenToShow: ScreenFrames? = (DisplayManager.getDefaultScreenFrames() ?: DisplayManager.getScreenFramesForPoint(getMouseLocation() ?: Point.zero))
    return screenToShow?.let { getShowPointByInsets(it) }
}
