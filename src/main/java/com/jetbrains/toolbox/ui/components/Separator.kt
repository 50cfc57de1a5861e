/*
 * Draws a divider whose padding, color and thickness have defaults that any caller can override.
 */
package com.jetbrains.toolbox.ui.components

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
import org.jetbrains.crystal.theme.ThemeColor

/**
 * No horizontal inset, so the line spans the full width it is given. Vertical spacing comes from
 * getUnit(2.5).
 */
private val DefaultSeparatorPadding = PaddingValues(horizontal = getUnit(0), vertical = getUnit(2.5))
private val DefaultSeparatorColor: ThemeColor = CrystalPalette.General.secondaryBorder
private val DefaultSeparatorThickness = 1.dp

@Composable
public fun Separator(
    modifier: Modifier = Modifier,
    padding: PaddingValues = DefaultSeparatorPadding,
    color: Color = DefaultSeparatorColor.current,
    thickness: Dp = DefaultSeparatorThickness,
) {
    // The padding is added after the caller's modifier. A size or background the caller sets
    // therefore includes the padded space.
    Divider(modifier = modifier.padding(padding), color = color, thickness = thickness)
}
