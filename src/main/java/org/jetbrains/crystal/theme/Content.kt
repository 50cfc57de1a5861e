package org.jetbrains.crystal.theme

import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/**
 * Draws [content] with [contentColor] as the color of text and icons (its alpha included), and
 * with the other [values] provided.
 */
@Composable
fun WithContentColor(contentColor: Color, vararg values: ProvidedValue<*>, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalContentColor provides contentColor.copy(alpha = 1f),
        LocalContentAlpha provides contentColor.alpha,
        *values,
        content = content,
    )
}

/**
 * The same for a color that follows the light or dark theme.
 */
@Composable
fun WithContentColor(contentColor: ThemeColor, vararg values: ProvidedValue<*>, content: @Composable () -> Unit) {
    WithContentColor(contentColor.current, *values, content = content)
}

val monospaceFontFamily: FontFamily = FontFamily.Monospace

private val systemFontFamily: FontFamily by lazy {
    FontFamily(
        Font("fonts/SystemFont.ttf"),
        Font("fonts/SystemFont-Bold.ttf", FontWeight.Bold),
    )
}

/**
 * The UI's font, shipped with the program.
 */
fun getSystemFont(): FontFamily = systemFontFamily
