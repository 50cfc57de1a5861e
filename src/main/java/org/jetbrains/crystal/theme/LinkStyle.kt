package org.jetbrains.crystal.theme

import androidx.compose.ui.text.style.TextDecoration

/**
 * How links are drawn: their color, the color under the pointer, and the decoration of the text.
 */
data class LinkStyle(
    val color: ThemeColor,
    val hoverColor: ThemeColor,
    val textDecoration: TextDecoration,
)
