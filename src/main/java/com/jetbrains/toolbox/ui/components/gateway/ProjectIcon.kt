/*
 * Shows a project's icon: with no image data it renders a crystal Avatar from the name and seed,
 * using the given font, text color, size and shape; otherwise it draws the supplied image.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.ui.components.ImageFromData

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.theme.monospaceFontFamily
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.image.internal.ImageData

@Composable
fun ProjectIcon(
  name: String,
  seed: String,
  modifier: Modifier = Modifier,
  icon: ImageData? = null,
  fontFamily: FontFamily = monospaceFontFamily,
  textColor: Color = Color.White,
  size: Dp = getUnit(3.5),
  shape: Shape = RoundedCornerShape(getUnit(0.5)),
) {
  if (icon == null) {
    Avatar(name, modifier, seed, fontFamily, textColor, size, shape)
  }
  else {
    // This branch uses only the modifier and size; the size is added to the modifier so the image
    // takes the same dimensions the avatar would.
    ImageFromData(icon, modifier.size(size), null)
  }
}
