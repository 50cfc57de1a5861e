package com.jetbrains.toolbox.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.jetbrains.crystal.theme.ThemeColor
import com.jetbrains.toolbox.api.core.ui.color.ThemeColor as ApiThemeColor

/**
 * The colours the plugin API passes around are ARGB numbers for the light and the dark theme;
 * these convert them to and from the UI's theme colours.
 */
fun ThemeColor.toGatewayThemeColor(): ApiThemeColor =
    ApiThemeColor(light.toArgb().toLong() and 0xFFFFFFFFL, dark.toArgb().toLong() and 0xFFFFFFFFL)

fun toThemeColor(color: ApiThemeColor): ThemeColor =
    ThemeColor(light = Color(color.lightThemeColor), dark = Color(color.darkThemeColor))
