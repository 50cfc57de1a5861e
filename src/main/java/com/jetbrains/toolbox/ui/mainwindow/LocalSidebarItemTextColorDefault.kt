/*
 * Supplies Color.Unspecified as a no-argument default color function; every call returns it.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.ui.graphics.Color

internal object LocalSidebarItemTextColorDefault : () -> Color {
    override fun invoke(): Color {
        return Color.Unspecified
    }
}
