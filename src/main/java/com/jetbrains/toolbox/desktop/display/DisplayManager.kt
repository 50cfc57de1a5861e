/*
 * Reads screen geometry from AWT and pairs each device's full bounds with the area left after
 * subtracting the toolkit's screen insets. Point and rect lookups scan every device in enumeration
 * order and return the first match. The default-screen and search lookups log failures and return
 * null instead of throwing.
 */
package com.jetbrains.toolbox.desktop.display

import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.Rect
import com.jetbrains.toolbox.desktop.Size

import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.Toolkit

import org.tinylog.kotlin.Logger

object DisplayManager {
    fun getDefaultScreenFrames() = try {
        getScreenFrames(GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration)
    } catch (t: Throwable) {
        Logger.warn(t, "Cannot get default screen frames")
        null
    }

    // First screen whose frame intersects the given rect
    fun getScreenFramesForRect(rect: Rect) = findScreen { screen ->
        screen.screenFrame.run {
            // The comparisons are strict, so a rect that only touches an edge does not count; for
            // example, a screen right of 1920 and a rect left of 1920 give no match.
            this.left < rect.right && this.right > rect.left && this.top < rect.bottom && this.bottom > rect.top
        }
    }

    fun getScreenFramesForPoint(location: Point): ScreenFrames? = findScreen {
        it.screenFrame.contains(location)
    }

    /**
     * Unlike the other lookups, exceptions from AWT reach the caller here.
     */
    fun getAllScreenFrames(): List<ScreenFrames> = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map {
        getScreenFrames(it.defaultConfiguration)
    }

    /**
     * Returns null both when no screen matches and when reading screens throws.
     */
    private fun findScreen(predicate: (ScreenFrames) -> Boolean) = try {
        getAllScreenFrames().also {
            Logger.debug { "All screens ${it.joinToString(prefix = "[", postfix = "]") { screen -> screen.screenFrame.toString() }}" }
        }.firstOrNull(predicate)?.also {
            Logger.debug { "Found screen ${it.screenFrame} with visible rect ${it.visibleScreenFrame}" }
        }
    } catch (t: Throwable) {
        Logger.warn(t, "Cannot get display size")
        null
    }

    private fun getScreenFrames(config: GraphicsConfiguration): ScreenFrames {
        val screenBounds = config.bounds
        val bounds = Rect.create(Point(screenBounds.x, screenBounds.y), Size(screenBounds.width, screenBounds.height))
        // When there are no insets, zero is used, so the visible frame equals the full bounds.
        val insets: Insets = Toolkit.getDefaultToolkit().getScreenInsets(config) ?: Insets(0, 0, 0, 0)
        // Example: bounds (0,0)-(1920,1080) with a bottom inset of 40 give a visible frame of
        // (0,0)-(1920,1040).
        val visibleBounds = Rect.create(bounds.left + insets.left, bounds.top + insets.top, bounds.right - insets.right, bounds.bottom - insets.bottom)
        return ScreenFrames(bounds, visibleBounds)
    }
}
