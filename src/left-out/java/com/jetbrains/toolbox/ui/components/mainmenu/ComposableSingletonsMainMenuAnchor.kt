/*
 * Holds one stored composable lambda that draws MainMenuAnchorIcon, created once and returned
 * unchanged by its getter.
 */
package com.jetbrains.toolbox.ui.components.mainmenu

import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainMenuAnchor {
  private var lambda112358120: @Composable (() -> Unit) = {
    MainMenuAnchorIcon()
  }

  fun getLambda112358120(): @Composable (() -> Unit) {
    return lambda112358120
  }
}
