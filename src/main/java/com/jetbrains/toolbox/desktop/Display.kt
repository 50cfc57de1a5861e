/*
 * Finds the screen under a point and works out its full frame and its visible frame after insets,
 * then picks a corner of the visible frame for a tray popup. getScreenFrames feeds the other
 * functions: calcScreenRectForPoint takes the visible frame from its result, and
 * getShowPointByInsets expects a ScreenFrames like the one it returns. Lookup failures come back
 * as null instead of exceptions.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.desktop.display.ScreenFrames
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Toolkit
import org.tinylog.kotlin.Logger

fun calcScreenRectForPoint(point: Point): Rect? {
    val screenFrames = getScreenFrames(point)
    return screenFrames?.visibleScreenFrame
}

fun getShowPointByInsets(frames: ScreenFrames): Point {
    val visibleScreenFrame = frames.visibleScreenFrame
    val screenFrame = frames.screenFrame
    // A visible top below the full top means the taskbar sits at the top, and this case wins over
    // the others.
    val isTopbarTaskbar = visibleScreenFrame.top > screenFrame.top
    // For example, a 1920x1080 screen with a 40-pixel bottom inset has a visible bottom of 1040,
    // so this is false and BOTTOM_RIGHT is used.
    val isNoBottomOrRightTaskbar =
        visibleScreenFrame.bottom >= screenFrame.bottom && visibleScreenFrame.right >= screenFrame.right
    val isLeftSideTaskbar = visibleScreenFrame.left > screenFrame.left
    val showPoint = when {
        isTopbarTaskbar -> WindowsShowPoint.TOP_RIGHT
        isNoBottomOrRightTaskbar -> if (isLeftSideTaskbar) WindowsShowPoint.BOTTOM_LEFT else WindowsShowPoint.BOTTOM_RIGHT
        else -> WindowsShowPoint.BOTTOM_RIGHT
    }
    Logger.debug { "Tray icon show point: $showPoint" }
    return showPoint.getOnScreen(frames)
}

private fun getAllScreens(): List<GraphicsConfiguration> {
    val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
    return ge.screenDevices.map {
        it.defaultConfiguration
    }
}

private fun getScreenContainingPoint(allScreens: List<GraphicsConfiguration>, point: Point): GraphicsConfiguration {
    // If no screen contains the point, the first screen is used; an empty list makes first()
    // throw, and getScreenFrames catches that.
    return allScreens.firstOrNull {
        val rect = it.bounds
        rect.contains(point.x, point.y)
    } ?: allScreens.first()
}

fun getScreenFrames(location: Point): ScreenFrames? {
    try {
        val allScreens = getAllScreens()
        Logger.info(
            "Available screens ${allScreens.joinToString(prefix = "[", postfix = "]") { it.bounds.toString() }}"
        )
        val screenConfig = getScreenContainingPoint(allScreens, location)
        val newScreenBounds = screenConfig.bounds
        val total = newScreenBounds?.let {
            Rect.create(Point(it.x, it.y), Size(it.width, it.height))
        } ?: return null
        // For example, bounds (0,0,1920,1080) with a bottom inset of 40 give an available rect
        // whose bottom is 1040.
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(screenConfig) ?: Insets(0, 0, 0, 0)
        val available = Rect.create(
            total.left + insets.left,
            total.top + insets.top,
            total.right - insets.right,
            total.bottom - insets.bottom
        )
        Logger.info("Display size $total with insets $insets for $location")
        return ScreenFrames(total, available)
    } catch (t: Throwable) {
        Logger.warn(t, "Cannot get display size")
        return null
    }
}

fun getMouseLocation(): Point? {
    try {
        val mouseLocation = MouseInfo.getPointerInfo()?.location
        return mouseLocation?.let { Point(it.x, it.y) }
    } catch (e: Throwable) {
        return null
    }
}
