package org.jetbrains.crystal

/**
 * The axis a smooth (touchpad) scroll is moving along, if any.
 */
enum class SmoothScrollingDirection { None, Vertical, Horizontal }
