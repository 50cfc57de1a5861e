/*
 * Pairs a light and a dark color and picks one from the active Material theme.
 */
package org.jetbrains.crystal.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Omitting dark reuses light, so ThemeColor(c) yields c in both themes.
 */
data class ThemeColor(
    val light: Color,
    val dark: Color = light,
) {
    // Picks the variant matching the active Material theme.
    val current: Color
        @Composable
        @JvmName("getCurrent")
        get() = if (MaterialTheme.colors.isLight) light else dark
}
