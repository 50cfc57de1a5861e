package com.jetbrains.toolbox.ui.window

/**
 * A part of the screen, in screen units, that a window can be moved to.
 */
data class WindowRegion(val x: Int, val y: Int, val width: Int, val height: Int)
