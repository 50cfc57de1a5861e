/*
 * Holds six theme colors, one for each named position, as a data class with value equality and
 * copy.
 */
package com.jetbrains.toolbox.ui.components

import org.jetbrains.crystal.theme.ThemeColor

data class BackgroundColors(
    val left: ThemeColor,
    val topLarge: ThemeColor,
    val topSmall: ThemeColor,
    val bottom: ThemeColor,
    val rightLarge: ThemeColor,
    val rightSmall: ThemeColor
)
