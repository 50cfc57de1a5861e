/*
 * Provides a composable that builds a DefaultIndicationFactory from a theme color and a corner
 * radius. The factory is remembered, so the same instance is reused across recompositions until
 * the resolved color or the radius changes.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

val DefaultIndicationCornerRadius = 0.5.unit

@Composable
fun rememberDefaultIndication(
    radius: Dp = DefaultIndicationCornerRadius,
    color: ThemeColor = DefaultIndicationColor
): DefaultIndicationFactory {
    val currentBackgroundColor = color.current

    // Keying on the resolved color value, not on the ThemeColor, means that a new factory is
    // created whenever the value returned by color.current changes.
    return remember(currentBackgroundColor, radius) {
        DefaultIndicationFactory(currentBackgroundColor, radius)
    }
}

val DefaultIndicationColor = CrystalPalette.General.hover
