package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import org.jetbrains.crystal.decorations.AbstractIndicationNode

/**
 * Indication node created by [AccountDropdownIndicationFactory] to properly draw
 * the item background in hovered, pressed and focused states
 *
 * @param interactionSource [InteractionSource] used to receive updates about the user
 * interacting with elements this indication is used by
 * @param backgroundColors list of colors used to paint the background when user hovers, presses
 * or focuses an item
 */
internal class AccountDropdownIndicationNode(
  interactionSource: InteractionSource,
  private val backgroundColors: List<Color>,
) : AbstractIndicationNode(interactionSource) {
  
  override fun ContentDrawScope.draw() {
    // In any other state, only the content is drawn.
    if (isPressed || isHovered || isFocused) {
      // A radius of half the height fully rounds the ends. For example, a height of 32 gives a
      // radius of 16.
      drawRoundRect(
        brush = Brush.linearGradient(colors = backgroundColors),
        size = size,
        cornerRadius = CornerRadius(size.height / 2),
      )
    }
    
    // This runs after the background so the content is painted on top of it.
    drawContent()
  }
}
