/*
 * Jumps the sidebar width animatable to the compact pixel width at once, with no animated
 * transition.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapSidebarWidthToCompact(
    sidebarWidthAnimatable: Animatable<Float, AnimationVector1D>,
    compactSidebarWidthPx: Float
) {
    // snapTo first cancels any width animation still running on this animatable.
    sidebarWidthAnimatable.snapTo(compactSidebarWidthPx)
}
