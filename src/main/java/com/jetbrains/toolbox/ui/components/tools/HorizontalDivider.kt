/*
 * Draws the divider as a plain box: full width, 1 dp high, filled with the palette's tertiary
 * border colour.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.theme.CrystalPalette

/** A one-pixel line across the tools list between its sections. */
@Composable
internal fun HorizontalDivider(modifier: Modifier = Modifier) {
    // The colour is read from the current palette, so the line follows the theme.
    Box(modifier.fillMaxWidth().height(1.dp).background(CrystalPalette.General.tertiaryBorder.current))
}
