/*
 * Supplies the default dialog colors. Each getter reads a composition local when it is called, so
 * it works only inside a composable and follows the current theme.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.dialogSkrimColor
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Implementation of default dialog colors
 */
object DialogColors {
  val background: Color
    @JvmName("getBackground")
    @Composable
    get() = CrystalPalette.General.popupBackground.current

  /**
   * Takes whatever content color is current where the dialog is composed, not a palette entry.
   */
  val content: Color
    @JvmName("getContent")
    @Composable
    get() = LocalContentColor.current

  val border: Color
    @JvmName("getBorder")
    @Composable
    get() = CrystalPalette.General.popupBorder.current

  val skrim: Color
    @JvmName("getSkrim")
    @Composable
    get() = dialogSkrimColor.current
}
