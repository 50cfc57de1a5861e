/*
 * Composable that renders clickable text by delegating to Link with the ambient link style
 * recolored, and passes the text, click handler, modifier, enabled and external flags through
 * unchanged.
 */
package org.jetbrains.crystal

import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.ThemeColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Renders button with link appearance
 */
@Composable
fun LinkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    external: Boolean = false,
    danger: Boolean = false,
    color: Color = MaterialTheme.colors.secondary
) {
    // danger takes priority, so MaterialTheme's onError color replaces any color argument,
    // including one passed explicitly.
    val textColor = if (danger) MaterialTheme.colors.onError else color
    Link(
        text = text,
        modifier = modifier,
        onClick = onClick,
        enabled = enabled,
        external = external,
        style = LocalLinkStyle.current.copy(color = ThemeColor(textColor))
    )
}
