package com.jetbrains.toolbox.platform.ui.theme

import kotlinx.serialization.Serializable

/**
 * The theme the UI is drawn in.
 */
interface Theme {
    fun isDark(): Boolean
}

data class ThemeData(val dark: Boolean) : Theme {
    override fun isDark(): Boolean = dark
}

/**
 * A color as "#RRGGBB" text with an opacity from 0 to 1, as plugins describe their colors.
 */
@Serializable
data class Color(val hex: String, val opacity: Float = 1f)

/**
 * A color for the light theme and one for the dark theme.
 */
@Serializable
data class ThemeColor(val light: Color, val dark: Color = light)

/**
 * The six soft spots of color a screen's background gradient is made of.
 */
@Serializable
data class BackgroundColors(
    val left: ThemeColor,
    val topLarge: ThemeColor,
    val topSmall: ThemeColor,
    val bottom: ThemeColor,
    val rightLarge: ThemeColor,
    val rightSmall: ThemeColor,
)

internal fun spots(vararg lightAndDark: Pair<String, String>): BackgroundColors {
    val colors = lightAndDark.map { (light, dark) -> ThemeColor(Color(light), Color(dark)) }
    return BackgroundColors(colors[0], colors[1], colors[2], colors[3], colors[4], colors[5])
}

/**
 * The background of screens that bring no colors of their own: cool grays and blues.
 */
val unknownBackgroundColors: BackgroundColors = spots(
    "#D6DEEB" to "#1E2633", "#C9D6F0" to "#1B2A44", "#E3E7EE" to "#232A35",
    "#D0D8E6" to "#1C2431", "#C4D2EC" to "#1A2740", "#DDE3EC" to "#222935",
)

/**
 * The background of the recent projects screen: blues and violets.
 */
val recentsBackgroundColors: BackgroundColors = spots(
    "#C7D7FE" to "#1D2A52", "#D9CCFD" to "#2B2152", "#BFD3FF" to "#1A2C58",
    "#D3C8FB" to "#2A2050", "#B9CCFF" to "#1B2A5C", "#E0D6FF" to "#2E2456",
)
