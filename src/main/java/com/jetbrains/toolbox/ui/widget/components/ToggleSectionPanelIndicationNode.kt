package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

import org.jetbrains.crystal.decorations.AbstractIndicationNode

/**
 * [AbstractIndicationNode] subclass that paints the toggle section panel background behind its content.
 */
internal class ToggleSectionPanelIndicationNode(
  interactionSource: InteractionSource,
  private val shape: Shape,
  private val defaultBrush: Brush,
  private val activeFillBrush: Brush,
  private val activeOverlayBrush: Brush,
  /**
   * Additional focus signal, combined with the interaction source's own focus state.
   * `null` when no such signal is needed.
   */
  private val externalFocused: State<Boolean>?,
) : AbstractIndicationNode(interactionSource = interactionSource) {

  override fun ContentDrawScope.draw() {
    val outline = shape.createOutline(size, layoutDirection, this)
    // A null externalFocused counts as not focused, since null == true is false.
    val focusedState = isFocused || externalFocused?.value == true

    // Pressed, hovered or focused panels draw the active fill plus overlay; otherwise only the default brush.
    val hasInput = isPressed || isHovered || focusedState

    if (!hasInput) {
      drawOutline(outline = outline, brush = defaultBrush)
    } else {
      // The fill goes first so the overlay paints on top of it; swapping them would cover the
      // overlay.
      drawOutline(outline = outline, brush = activeFillBrush)
      drawOutline(outline = outline, brush = activeOverlayBrush)
    }

    // Content is drawn last so the panel background stays behind it.
    drawContent()
  }
}
