/*
 * Maps three icon button sizes to container dimensions built from layout units.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.getUnit

enum class IconButtonSize(public val containerSize: Dp) {
  Small(getUnit(3)), Medium(getUnit(3.5)), Large(getUnit(4.25))
}
