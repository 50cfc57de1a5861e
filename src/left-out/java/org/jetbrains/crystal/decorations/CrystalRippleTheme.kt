/*
 * Ripple theme that takes its color from the current content color and theme lightness, and picks
 * the ripple alpha from the theme and the content color's brightness.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

object CrystalRippleTheme : RippleTheme {
    @Composable
    override fun defaultColor(): Color = RippleTheme.defaultRippleColor(LocalContentColor.current, MaterialTheme.colors.isLight)
    @Composable
    override fun rippleAlpha(): RippleAlpha = when {
        MaterialTheme.colors.isLight -> {
            // On a light theme, content luminance above 0.5 selects the high-contrast alpha; for
            // example, white content with luminance 1.0 gets it, while black content gets the
            // low-contrast one.
            if (LocalContentColor.current.luminance() > 0.5) LightThemeHighContrastRippleAlpha else LightThemeLowContrastRippleAlpha
        }
        else -> DarkThemeRippleAlpha
    }
}
