package com.jetbrains.toolbox.api.core.ui.color

/** A colour for the light and the dark theme, as ARGB numbers. */
data class ThemeColor(val lightThemeColor: Long, val darkThemeColor: Long = lightThemeColor)

/** The text and background colours that show an environment's state. */
class StateColor(color: ThemeColor, val backgroundColor: ThemeColor) {
    val foregroundColor: ThemeColor = color
}
