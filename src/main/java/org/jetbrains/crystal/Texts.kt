package org.jetbrains.crystal

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.theme.LocalTooltipStyle

/**
 * A line of body text in the current text style.
 */
@Composable
fun Text(text: String, modifier: Modifier = Modifier) {
    androidx.compose.material.Text(text, modifier)
}

/**
 * A screen's or a panel's title.
 */
@Composable
fun TitleText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = MaterialTheme.typography.h3)
}

/**
 * A tooltip holding a line of [text].
 */
@Composable
fun Tooltip(text: String) {
    RichTooltip { Text(text) }
}

/**
 * Where tooltips open by default: the placement of the current tooltip style.
 */
@Composable
fun getDefaultTooltipPlacement(): TooltipPlacement = LocalTooltipStyle.current.placement
