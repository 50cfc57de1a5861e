package com.jetbrains.toolbox.ui.window.responsive

import androidx.compose.ui.unit.dp

/**
 * Responsive breakpoints for the main window.
 */
internal object Breakpoints {
    /**
     * Widest breakpoint.
     */
    val FullMax = 640.dp

    /**
     * Minimum breakpoint for full mode.
     */
    val Full = 560.dp

    /**
     * Minimum breakpoint for compact mode.
     */
    val Compact = 496.dp
}
