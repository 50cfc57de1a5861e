/*
 * Draws a fixed image as a small icon tinted with the theme's secondary text color, and takes its
 * visibility and modifier state from the shared base component.
 */
package com.jetbrains.toolbox.ui.components.gateway.model

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.ui.components.IconComponent
import com.jetbrains.toolbox.platform.ui.images.UiImage
import org.jetbrains.crystal.theme.CrystalPalette

@OptIn(ExperimentalUiComponentsApi::class)
internal class ComposableIconComponent (
  private val image: UiImage
) : BaseComposableUiComponent(), IconComponent {
  @Composable
  override fun render(modifier: Modifier) {
    org.jetbrains.crystal.Image(
      image = image,
      modifier = Modifier.size(16.dp).then(modifier),
      colorFilter = ColorFilter.tint(CrystalPalette.General.secondaryText.current)
    )
  }
}
