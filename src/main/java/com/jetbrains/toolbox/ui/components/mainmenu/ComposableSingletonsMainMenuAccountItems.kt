package com.jetbrains.toolbox.ui.components.mainmenu

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon

internal object ComposableSingletonsMainMenuAccountItems {
  /**
   * One shared external-link icon, 2 units in size, tinted with the current content colour,
   * without padding.
   */
  private var externalLinkIcon: @Composable (() -> Unit) = {
    Icon(
      key = GenericImageKeys.externalLink,
      size = 2.unit,
      tint = LocalContentColor.current,
    )
  }

  /**
   * Returns the same lambda instance on every call.
   */
  fun getExternalLinkIcon(): @Composable (() -> Unit) {
    return externalLinkIcon
  }
}
