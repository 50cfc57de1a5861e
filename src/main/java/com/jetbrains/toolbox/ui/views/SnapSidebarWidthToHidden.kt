/*
 * Puts the sidebar width animatable immediately at the hidden pixel width, without animating the
 * change.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapSidebarWidthToHidden(
    sidebarWidthAnimatable: Animatable<Float, AnimationVector1D>,
    hiddenSidebarWidthPx: Float
) {
    // Any running width animation is cancelled, so the value stays at the hidden width afterwards.
    sidebarWidthAnimatable.snapTo(hiddenSidebarWidthPx)
}
