/*
 * Sets the sidebar width animatable straight to the given compact pixel width, skipping any
 * animation.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapSidebarWidthToCompactAlt(
    sidebarWidthAnimatable: Animatable<Float, AnimationVector1D>,
    compactSidebarWidthPx: Float
) {
    // Must be called from a coroutine, because snapTo suspends while it cancels a running
    // animation.
    sidebarWidthAnimatable.snapTo(compactSidebarWidthPx)
}
