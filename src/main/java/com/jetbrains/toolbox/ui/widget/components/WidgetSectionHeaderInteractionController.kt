/*
 * Holds the hover and focus state of a header's action button as Compose state and maps it,
 * together with the header's own hover and focus, to colours. The button reports changes through
 * the two callbacks. The header reads the colour functions during composition, so a change
 * recomposes it. Action state is checked before header state in each lookup.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette

internal class WidgetSectionHeaderInteractionController {
  /**
   * The private setter means only the two callbacks below change these flags.
   */
  var actionHovered by mutableStateOf(false)
    private set

  var actionFocused by mutableStateOf(false)
    private set

  fun onActionHoverChanged(value: Boolean) {
    actionHovered = value
  }

  fun onActionFocusChanged(value: Boolean) {
    actionFocused = value
  }

  @Composable
  fun backgroundColor(headerHovered: Boolean, headerFocused: Boolean): Color {
    // Example: with the button hovered and the header hovered too, the result is secondaryHover,
    // not hover; action focus counts here as well.
    return when {
      actionHovered || actionFocused -> CrystalPalette.General.secondaryHover.current
      headerHovered || headerFocused -> CrystalPalette.General.hover.current
      else -> Color.Transparent
    }
  }

  @Composable
  fun textColor(headerHovered: Boolean, headerFocused: Boolean): Color {
    return when {
      // Only action hover, not action focus, turns the text back to secondary, so a focused button
      // under a hovered header still gives primaryText.
      actionHovered -> CrystalPalette.General.secondaryText.current
      headerHovered || headerFocused -> CrystalPalette.General.primaryText.current
      else -> CrystalPalette.General.secondaryText.current
    }
  }

  @Composable
  fun iconColor(headerHovered: Boolean, headerFocused: Boolean): Color {
    return when {
      // Same precedence as textColor, but the idle case uses secondaryIcon.
      actionHovered -> CrystalPalette.General.secondaryText.current
      headerHovered || headerFocused -> CrystalPalette.General.primaryIcon.current
      else -> CrystalPalette.General.secondaryIcon.current
    }
  }
}
