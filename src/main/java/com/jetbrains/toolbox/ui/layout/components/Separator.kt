/*
 * Draws a themed divider line whose padding, color and thickness default to 2.5 vertical units
 * with no horizontal inset, the secondary border color, and 1 dp.
 */
package com.jetbrains.toolbox.ui.layout.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.theme.CrystalPalette

private val DefaultSeparatorPadding = PaddingValues(
    horizontal = getUnit(0),
    vertical = getUnit(2.5)
)

/**
 * Held as the theme color itself, and its current value is read in the default argument at
 * composition time.
 */
private val DefaultSeparatorColor = CrystalPalette.General.secondaryBorder

private val DefaultSeparatorThickness = 1.dp

@Composable
fun Separator(
    modifier: Modifier = Modifier,
    padding: PaddingValues = DefaultSeparatorPadding,
    color: Color = DefaultSeparatorColor.current,
    thickness: Dp = DefaultSeparatorThickness,
) {
    // Padding goes on the modifier, so it adds space around the line without changing its
    // thickness.
    Divider(
        modifier = modifier.padding(padding),
        color = color,
        thickness = thickness
    )
}
