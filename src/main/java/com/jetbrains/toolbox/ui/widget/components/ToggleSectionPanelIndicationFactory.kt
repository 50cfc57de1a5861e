package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.node.DelegatableNode

import org.jetbrains.crystal.decorations.AbstractIndicationFactory

/**
 * Indication factory for toggle section panels. The created node fills the panel [shape] with
 * [defaultBrush] while idle, and with [activeFillBrush] followed by [activeOverlayBrush] while the
 * panel is pressed, hovered or focused. [externalFocused], when present, counts as focus too.
 *
 * Equality and hash code consider only the shape and brushes, not [externalFocused].
 */
internal class ToggleSectionPanelIndicationFactory(
  private val shape: Shape,
  private val defaultBrush: Brush,
  private val activeFillBrush: Brush,
  private val activeOverlayBrush: Brush,
  private val externalFocused: State<Boolean>?,
) : AbstractIndicationFactory() {

  /**
   * Every call builds a new node that shares this factory's shape, brushes and externalFocused
   * State.
   */
  override fun create(interactionSource: InteractionSource): DelegatableNode =
    ToggleSectionPanelIndicationNode(
      interactionSource = interactionSource,
      shape = shape,
      defaultBrush = defaultBrush,
      activeFillBrush = activeFillBrush,
      activeOverlayBrush = activeOverlayBrush,
      externalFocused = externalFocused,
    )

  /**
   * externalFocused is not compared, so factories that differ only in that State are equal;
   * hashCode must stay limited to the same four fields.
   */
  override fun equals(other: Any?): Boolean =
    other is ToggleSectionPanelIndicationFactory &&
      shape == other.shape &&
      defaultBrush == other.defaultBrush &&
      activeFillBrush == other.activeFillBrush &&
      activeOverlayBrush == other.activeOverlayBrush

  /**
   * Combines exactly the fields compared in equals with the usual 31 multiplier, so equal
   * factories always hash alike.
   */
  override fun hashCode(): Int {
    var result = shape.hashCode()
    result = 31 * result + defaultBrush.hashCode()
    result = 31 * result + activeFillBrush.hashCode()
    result = 31 * result + activeOverlayBrush.hashCode()
    return result
  }
}
