package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.theme.CrystalPalette

/** Size, in units, of the icons drawn in sidebar items and buttons. */
internal const val SIDEBAR_ITEM_ICON_SIZE = 2

/**
 * A square button in the sidebar's header: [content] over a background that shows while
 * [isSelected].
 */
@Composable
internal fun SidebarIconButton(
  contentDescription: String,
  indication: Indication?,
  isSelected: Boolean,
  onClick: () -> Unit,
  content: @Composable () -> Unit,
) {
  val shape = RoundedCornerShape(0.75.unit)
  Box(
    modifier = Modifier
      .background(if (isSelected) CrystalPalette.General.primaryBackground.current else Color.Transparent, shape)
      .clickable(remember { MutableInteractionSource() }, indication, role = Role.Button, onClick = onClick)
      .semantics { this.contentDescription = contentDescription },
    contentAlignment = Alignment.Center,
  ) {
    content()
  }
}

/**
 * The sidebar toggle: a window outline with a side panel that widens when [uncollapse] is true
 * (the sidebar is open) and narrows when it is false, animating between the two.
 */
@Composable
internal fun SidebarToggleMorphingIcon(uncollapse: Boolean, color: Color, modifier: Modifier = Modifier) {
  val panelFraction by animateFloatAsState(if (uncollapse) 0.4f else 0.2f)
  Canvas(modifier) {
    val stroke = size.minDimension / 12f
    val radius = CornerRadius(stroke * 1.5f)
    drawRoundRect(color, Offset(stroke / 2, stroke / 2), Size(size.width - stroke, size.height - stroke), radius, style = Stroke(stroke))
    drawRoundRect(color, Offset(stroke / 2, stroke / 2), Size(size.width * panelFraction, size.height - stroke), radius)
  }
}
