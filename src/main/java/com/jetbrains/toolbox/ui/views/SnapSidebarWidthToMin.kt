/*
 * Moves the sidebar width animatable directly to the minimum pixel width, with no transition.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapSidebarWidthToMin(
    sidebarWidthAnimatable: Animatable<Float, AnimationVector1D>,
    minSidebarWidthPx: Float
) {
    // snapTo stops an in-flight animation before setting the minimum width value.
    sidebarWidthAnimatable.snapTo(minSidebarWidthPx)
}
