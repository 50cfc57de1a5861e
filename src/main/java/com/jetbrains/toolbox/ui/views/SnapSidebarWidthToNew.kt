/*
 * Sets the sidebar width animatable directly to a newly chosen pixel width instead of animating
 * toward it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapSidebarWidthToNew(
    sidebarWidthAnimatable: Animatable<Float, AnimationVector1D>,
    newSidebarWidthPx: Float
) {
    // snapTo cancels any ongoing animation and applies the new width in one step.
    sidebarWidthAnimatable.snapTo(newSidebarWidthPx)
}
