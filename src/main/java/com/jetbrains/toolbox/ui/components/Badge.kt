/*
 * Draws small rounded badges with optional tooltips. A caller's content is placed in a centered
 * box that paints the background shape, enforces a minimum size and adds padding. The content
 * color and a text style are provided around the content, so plain text inside, such as BadgeText,
 * takes that styling without passing its own. Default content showing the translated "New" label
 * is also provided.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.app.desktop.compose.getUnit

import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.WithContentColor
import com.jetbrains.toolbox.ui.LocalI18n

@Composable
fun Badge(contentColor: Color, backgroundColor: Color,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = PaddingValues(getUnit(0.75), 0.dp),
    shape: Shape = BadgeShapes.default,
    textStyle: TextStyle = MaterialTheme.typography.body2.copy(fontWeight = FontWeight.Medium, lineHeight = 19.sp),
    content: @Composable () -> Unit) {
    // The background comes first in the chain, so it fills the whole minimum-sized box. The size
    // limits are applied before the padding, so the padding counts toward them and a badge is at
    // least 19 dp tall even with short text.
    Box(modifier.background(backgroundColor, shape).requiredSizeIn(
        minWidth = getUnit(4),
        minHeight = DefaultBadgeMinHeight,
    ).padding(paddingValues), contentAlignment = Alignment.Center) {
        // The style is provided rather than passed, so Text inside uses it as its default through
        // LocalTextStyle.
        WithContentColor(contentColor, LocalTextStyle provides textStyle) {
            content()
        }
    }
}

@Composable
fun InfoBadge(contentColor: Color, backgroundColor: Color, tooltipText: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit) {
    TooltipArea(tooltipText) {
        // Only the color, modifier and content are forwarded, so tooltip badges always use the
        // default padding, shape and text style.
        Badge(contentColor, backgroundColor, modifier, content = content)
    }
}

@Composable
fun BadgeText(text: String) {
    Text(
        text = text,
    )
}

/**
 * This matches the 19 sp line height of the default text style.
 */
private val DefaultBadgeMinHeight = 19.dp

@JvmField
val newBadgeContent: @Composable () -> Unit =  @Composable {
    // The translator is read from the composition, so the label follows whatever LocalI18n
    // provides at that point.
    val i18n = LocalI18n.current
    BadgeText(i18n.tr("New"))
}
