package com.jetbrains.toolbox.desktop

/**
 * A point on the screen, in pixels.
 */
data class Point(val x: Int, val y: Int) {
    companion object {
        val zero = Point(0, 0)
    }
}
