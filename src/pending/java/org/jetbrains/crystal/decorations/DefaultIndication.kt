package org.jetbrains.crystal.decorations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ex.compose.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

val DefaultIndicationCornerRadius = 0.5.unit

@Composable
fun rememberDefaultIndication(
    cornerRadius: Dp = DefaultIndicationCornerRadius,
    backgroundColor: ThemeColor = DefaultIndicationColor
): DefaultIndicationFactory {
    // The resolved color, not the ThemeColor, keys the remember below, so a changed color yields a
    // new factory.
    val currentBackgroundColor = backgroundColor.current

    return remember(currentBackgroundColor, cornerRadius) {
        DefaultIndicationFactory(currentBackgroundColor, cornerRadius)
    }
}

val DefaultIndicationColor = CrystalPalette.General.hover
