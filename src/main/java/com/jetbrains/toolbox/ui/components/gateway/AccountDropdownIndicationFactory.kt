package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode
import org.jetbrains.crystal.decorations.AbstractIndicationFactory

/**
 * Implementation of the indication to be used by account dropdown items.
 * Needed to properly paint the background when item is in a hovered, pressed or focused state
 *
 * @param backgroundColors list of colors describing the gradient that is used to paint the
 * background during hover, press or focus states
 */
internal class AccountDropdownIndicationFactory(
  private val backgroundColors: List<Color>,
) : AbstractIndicationFactory() {
  
  /**
   * A new node is made for each interaction source, and every node shares this factory's color
   * list.
   */
  override fun create(interactionSource: InteractionSource): DelegatableNode =
    AccountDropdownIndicationNode(
      interactionSource = interactionSource,
      backgroundColors = backgroundColors,
    )
  
  /**
   * Equality and hash depend only on the colors, so factories built from equal lists compare
   * equal.
   */
  override fun equals(other: Any?): Boolean = when (other) {
    !is AccountDropdownIndicationFactory -> false
    else -> backgroundColors == other.backgroundColors
  }
  
  override fun hashCode(): Int = backgroundColors.hashCode()
}
