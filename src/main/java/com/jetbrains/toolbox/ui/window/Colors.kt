/*
 * Builds the default background theme color by averaging three background colors in linear sRGB,
 * separately for the light and dark variants, and converts Compose colors to AWT.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.graphics.toArgb
import com.jetbrains.toolbox.ui.components.BackgroundColors
import org.jetbrains.crystal.theme.ThemeColor

val BackgroundColors.defaultBackground: ThemeColor
    get() {
        val colorsList = listOf(
            bottom,
            rightLarge,
            rightSmall,
        )

        return ThemeColor(
            light = colorsList.map { it.light }.averageInLinearSpace(),
            dark = colorsList.map { it.dark }.averageInLinearSpace(),
        )
    }

/**
 * Alpha is ignored and the result is opaque; an empty list divides by zero and yields NaN
 * channels.
 */
private fun List<Color>.averageInLinearSpace(): Color {
    var totalR = 0f
    var totalG = 0f
    var totalB = 0f

    for (color in this) {
        val linear = color.convert(ColorSpaces.LinearSrgb)
        totalR += linear.red
        totalG += linear.green
        totalB += linear.blue
    }

    val count = size
    // For example, linear reds 0 and 1 average to 0.5, which becomes about 0.735 in sRGB, brighter
    // than a naive 0.5.
    val avgLinear = Color(totalR / count, totalG / count, totalB / count, colorSpace = ColorSpaces.LinearSrgb)
    return avgLinear.convert(ColorSpaces.Srgb)
}

/**
 * Passing false drops the alpha byte, so the AWT color is always opaque.
 */
fun Color.toAwtColor() = java.awt.Color(toArgb(), false)
