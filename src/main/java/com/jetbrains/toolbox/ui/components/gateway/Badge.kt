/*
 * Draws small colored labels. Badge paints a shaped background, enforces a minimum size, pads and
 * centers its content, and hands text style, full alpha and content color to that content through
 * composition locals. InfoBadge wraps a Badge in a tooltip area. BadgeText is a single-line,
 * ellipsized Text that can be passed as badge content, so it picks up those locals instead of
 * carrying its own styling.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.TooltipArea
import com.jetbrains.app.desktop.compose.unit

/**
 * Badge with [text], shown on a single line and ellipsized when too long.
 */
@Composable
fun BadgeText(text: String) {
  Text(text = text, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

/**
 * [Badge] that shows [tooltipText] as a tooltip.
 */
@Composable
fun InfoBadge(
    contentColor: Color,
    backgroundColor: Color,
    tooltipText: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
  // content is passed by name because Badge's optional padding, shape and text style parameters
  // sit before it, so here they all take their defaults.
  TooltipArea(tooltipText) { Badge(contentColor, backgroundColor, modifier, content = content) }
}

/**
 * Badge with custom [contentColor], [backgroundColor], and [content].
 */
@Composable
fun Badge(
    contentColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = PaddingValues(horizontal = 0.75.unit),
    shape: Shape = BadgeShapes.Default,
    textStyle: TextStyle =
        MaterialTheme.typography.body2.copy(fontWeight = FontWeight.Medium, lineHeight = 19.sp),
    content: @Composable () -> Unit
) {
  // Order matters here: the background comes first, so the shape fills the padded area.
  // requiredSizeIn enforces the minimum even if the parent allows less space. The caller's
  // modifier is appended after the padding, so it acts inside the padded box.
  Box(
      modifier =
          Modifier.background(backgroundColor, shape)
              .requiredSizeIn(minWidth = 4.unit, minHeight = 19.dp)
              .padding(paddingValues)
              .then(modifier),
      contentAlignment = Alignment.Center) {
        CompositionLocalProvider(
            LocalTextStyle provides textStyle,
            LocalContentAlpha provides 1.0f,
            LocalContentColor provides contentColor) {
              content()
            }
      }
}
