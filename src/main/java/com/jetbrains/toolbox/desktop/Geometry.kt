/*
 * Shifts a rectangle left or up so its far edges fit inside the bounds, then clamps its origin and
 * size. For example, a 100x50 rect at (950,0) inside (0,0,1000,800) moves to left 900.
 */
package com.jetbrains.toolbox.desktop

/**
 * Fits the rectangle into the provided rect
 */
fun Rect.fitToRect(rect: Rect): Rect {
    val fittedLeft = if (right > rect.right) (rect.right - width) else left
    val fittedTop = if (bottom > rect.bottom) (rect.bottom - height) else top

    // Clamping after the shift pins a rect that is larger than the bounds to the bounds' left or
    // top edge.
    val normalizedLeft = fittedLeft.coerceAtLeast(rect.left)
    val normalizedTop = fittedTop.coerceAtLeast(rect.top)

    val normalizedWidth = width.coerceAtMost(rect.width)
    val normalizedHeight = height.coerceAtMost(rect.height)

    return Rect.create(origin = Point(normalizedLeft, normalizedTop), size = Size(normalizedWidth, normalizedHeight))
}
