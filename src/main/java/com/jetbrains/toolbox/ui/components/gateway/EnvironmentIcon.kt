/*
 * Draws an environment's image tinted with a theme color and adds an active badge when the
 * connection status is active. The public composable picks the badge and the layout from the
 * status, then hands the drawing to the private overload. That overload turns the image into a UI
 * image and applies the tint.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import org.jetbrains.crystal.Image
import com.jetbrains.toolbox.platform.ui.images.uiImage
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

@Composable
fun EnvironmentIcon(
  image: Image,
  status: ConnectionStatus,
  modifier: Modifier = Modifier,
  iconModifier: Modifier = Modifier,
  badgeSize: Dp = Dp.Unspecified,
  badgePadding: Dp = Dp.Unspecified,
  color: ThemeColor = CrystalPalette.General.primaryText
) {
  // The badge depends only on status.isActive, so every inactive status shows no badge.
  WithBadge(if (status.isActive) Badge.Active else Badge.None, modifier, badgeSize, badgePadding) {
    // Only the inactive path wraps the icon in a Box aligned to the top start.
    if (!status.isActive) Box(modifier, Alignment.TopStart) {
      EnvironmentIcon(image, color, iconModifier)
    } else {
      EnvironmentIcon(image, color, iconModifier)
    }
  }
}

@Composable
private fun EnvironmentIcon(
  image: Image,
  color: ThemeColor,
  modifier: Modifier = Modifier
) {
  // The null content description leaves the image without a text label, and the tint uses the
  // theme color's current value.
  Image(image.uiImage, null, modifier, colorFilter = ColorFilter.tint(color.current))
}
