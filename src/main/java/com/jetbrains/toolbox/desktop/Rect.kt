/*
 * Immutable integer rectangle stored by its four edges; width, height, location and size are all
 * derived from the edges.
 */
package com.jetbrains.toolbox.desktop

import kotlin.math.max
import kotlin.math.min

/**
 * The private constructor forces callers through create, which keeps left <= right and top <=
 * bottom.
 */
data class Rect private constructor(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    companion object {
        /**
         * Sorts each coordinate pair, so swapped edges still give a non-negative width and height;
         * for example, create(10, 0, 2, 5) gives left 2 and right 10.
         */
        fun create(left: Int, top: Int, right: Int, bottom: Int): Rect {
            val newLeft = min(left, right)
            val newTop = min(top, bottom)
            val newRight = max(left, right)
            val newBottom = max(top, bottom)
            return Rect(left = newLeft, top = newTop, right = newRight, bottom = newBottom)
        }

        /**
         * Adds the size to the origin; because Size rejects negative values, this overload never
         * needs to swap edges.
         */
        fun create(origin: Point, size: Size): Rect {
            return create(origin.x, origin.y, origin.x + size.width, origin.y + size.height)
        }
    }

    val width: Int
        get() = right - left

    val height: Int
        get() = bottom - top

    val location: Point
        get() = Point(left, top)

    val size: Size
        get() = Size(width = width, height = height)

    fun contains(point: Point): Boolean {
        val x = point.x
        val y = point.y
        // Left and top edges are inclusive; right and bottom are exclusive, so a point exactly on right or bottom counts as outside.
        if (left <= x && x < right) {
            if (top <= y && y < bottom) {
                return true
            }
        }
        return false
    }
}
