/*
 * Draws a clickable section header row with a title that fills the free width, an optional action
 * button and a trailing arrow icon. One interaction source tracks hover and focus on the whole
 * row. A remembered WidgetSectionHeaderInteractionController is shared with the action button, so
 * the row's background, text and icon colours also react to the button's own hover and focus. The
 * scope must supply both a title and onClick, or composition throws.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.withTextColor
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionHeaderScope
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.decorations.clickable
import org.jetbrains.crystal.layout.SpacedRow

private val WidgetSectionHeaderGap = getUnit(0.5)
private val WidgetSectionHeaderCornerRadius = getUnit(0.75)
private val WidgetSectionHeaderPadding = PaddingValues(horizontal = getUnit(1))
private val WidgetSectionHeaderIconSize = getUnit(2)

internal val WidgetSectionHeaderHeight = getUnit(3)

@Composable
internal fun WidgetSectionHeader(modifier: Modifier = Modifier, scope: WidgetSectionHeaderScope) {
  // Remembered so the same source survives recomposition; clickable reports hover and focus into
  // it, and the two collected states read them back.
  val headerInteractionSource = remember { MutableInteractionSource() }
  val headerHovered by headerInteractionSource.collectIsHoveredAsState()
  val headerFocused by headerInteractionSource.collectIsFocusedAsState()
  // Remembered so the button's hover and focus flags persist across recompositions and feed every
  // colour lookup in this row.
  val interactionController = remember { WidgetSectionHeaderInteractionController() }
  val headerBackgroundColor = interactionController.backgroundColor(headerHovered, headerFocused)
  // Both checks run before any layout, so a scope without a title or onClick throws
  // IllegalArgumentException instead of drawing a partial header.
  val titleContent = scope.getTitleContent()
    ?: throw IllegalArgumentException("WidgetSection header requires a title { ... } block.")
  val onClick = scope.onClick
    ?: throw IllegalArgumentException("WidgetSection header requires onClick.")

  SpacedRow(
    spacing = WidgetSectionHeaderGap,
    modifier = modifier
      .background(headerBackgroundColor, RoundedCornerShape(WidgetSectionHeaderCornerRadius))
      .clickable(
        indication = null,
        interactionSource = headerInteractionSource,
        onClick = onClick
      )
      .padding(WidgetSectionHeaderPadding)
      .heightIn(min = WidgetSectionHeaderHeight),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    withTextColor(interactionController.textColor(headerHovered, headerFocused)) {
      // Weight 1f gives the title all width left after the button and icon, which keeps those two
      // at the trailing edge.
      Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        titleContent()
      }
    }
    // The button is drawn only when the scope has an action spec, and it gets the shared
    // controller so it can report its own hover and focus.
    scope.getActionSpec()?.let { actionSpec ->
      WidgetSectionHeaderButton(
        enabled = actionSpec.enabled,
        interactionController = interactionController,
        onClick = actionSpec.onClick,
        content = actionSpec.content
      )
    }
    Icon(
      key = GenericImageKeys.arrowRight,
      size = WidgetSectionHeaderIconSize,
      tint = interactionController.iconColor(headerHovered, headerFocused)
    )
  }
}
