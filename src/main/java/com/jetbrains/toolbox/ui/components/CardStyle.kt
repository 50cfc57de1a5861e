package com.jetbrains.toolbox.ui.components

import org.jetbrains.crystal.theme.ThemeColor

/**
 * CardStyle is used by custom cards to specify background color and its behaviour on different states.
 *
 * @property backgroundColor background color
 * @property hoverColor hovering color
 * @property splitHoverColor split hovering color
 */
data class CardStyle(
  val backgroundColor: ThemeColor,
  val hoverColor: ThemeColor,
  val splitHoverColor: ThemeColor,
)
