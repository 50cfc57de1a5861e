/*
 * Horizontal span of one tab in dp; right is left plus width.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.ui.unit.Dp

internal class TabStripTabPosition(val left: Dp, val width: Dp) {

    val right: Dp
        get() = left + width
}
