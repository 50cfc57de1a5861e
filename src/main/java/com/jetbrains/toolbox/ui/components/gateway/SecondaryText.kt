/*
 * Wraps crystal's SecondaryText so the default text color depends on the LocalGatewayIntegration
 * composition local: the gateway secondary color when it reads true, otherwise the standard
 * secondary color.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.jetbrains.toolbox.ui.GATEWAY_SECONDARY_TEXT_COLOR
import com.jetbrains.toolbox.ui.LocalGatewayIntegration

import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.SecondaryText

@Composable
fun GatewayAwareSecondaryText(
  text: String,
  modifier: Modifier = Modifier,
  color: Color = if (LocalGatewayIntegration.current) GATEWAY_SECONDARY_TEXT_COLOR.current else SECONDARY_TEXT_COLOR.current,
  style: TextStyle = LocalTextStyle.current,
  textAlign: TextAlign? = null,
  overflow: TextOverflow = TextOverflow.Clip,
  maxLines: Int = Int.MAX_VALUE,
) {
  // All arguments are passed by position, so their order must stay in step with SecondaryText's
  // parameter order.
  SecondaryText(text, modifier, color, style, textAlign, overflow, maxLines)
}
