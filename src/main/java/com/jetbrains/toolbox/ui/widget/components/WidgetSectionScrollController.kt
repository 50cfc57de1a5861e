package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.animation.core.AnimationSpec

/**
 * Imperative scroll-to-view for a section's element.
 */
interface WidgetSectionScrollController {
    /**
     * Suspending, so it must be called from a coroutine, such as a LaunchedEffect.
     */
    suspend fun scrollIntoView(animationSpec: AnimationSpec<Float>, animate: Boolean)
}
