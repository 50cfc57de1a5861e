/*
 * Supplies ripple color and alpha to Material components from the current Material colors and
 * LocalContentColor, so both must be read inside composition.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

public object JewelRippleTheme : RippleTheme {
    @Composable
    override fun defaultColor(): Color =
        RippleTheme.defaultRippleColor(
            contentColor = LocalContentColor.current,
            lightTheme = MaterialTheme.colors.isLight
        )

    @Composable
    override fun rippleAlpha(): RippleAlpha =
        when {
            // Dark theme is tested first, so the content color's luminance only decides the alpha
            // in light theme; e.g. white content (luminance 1.0) gives the high contrast set.
            !MaterialTheme.colors.isLight -> {
                DarkThemeRippleAlpha
            }

            LocalContentColor.current.luminance() > 0.5 -> {
                LightThemeHighContrastRippleAlpha
            }

            else -> {
                LightThemeLowContrastRippleAlpha
            }
        }
}
