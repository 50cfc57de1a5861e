/*
 * Shows an error icon centred in a box that fades in and out with the visible flag, with the
 * message shown in a tooltip.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ValidationError(visible: Boolean, message: String, modifier: Modifier = Modifier, iconSize: Dp = getUnit(2), boxSize: Dp = Dp.Unspecified) {
  // The box stays in the layout even when hidden, so a given boxSize keeps its space reserved,
  // while the default Unspecified leaves the size unconstrained.
  Box(modifier.size(boxSize), contentAlignment = Alignment.Center) {
    FastFadeInOut(visible) {
      // Tooltip text and icon tint both use the red status colours.
      TooltipArea(message, textStyle = MaterialTheme.typography.body1.copy(color = CrystalPalette.Statuses.redText.current)) {
        // containerSize receives the same boxSize so the icon's container matches the outer box.
        Icon(GenericImageKeys.error, modifier = Modifier, size = iconSize, tint = CrystalPalette.Statuses.red.current, containerSize = boxSize)
      }
    }
  }
}
