/*
 * Wraps the crystal Link composable, turning a null leadingIconSize into Dp.Unspecified and
 * overriding the theme link style's hover color with LINK_HOVER_COLOR.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.image.ImageKey
import org.jetbrains.crystal.theme.LocalLinkStyle
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.LINK_HOVER_COLOR

/**
 * external defaults to true only when a non-empty url is given, and callers may override it.
 */
@Composable
fun Link(text: String, modifier: Modifier = Modifier, url: String? = null, onClick: () -> Unit = {}, enabled: Boolean = true, leadingIcon: ImageKey? = null, leadingIconSize: Dp? = null, leadingIconModifier: Modifier = Modifier, external: Boolean = !url.isNullOrEmpty()) {
  org.jetbrains.crystal.Link(
    text = text,
    modifier = modifier,
    url = url,
    onClick = onClick,
    enabled = enabled,
    leadingIcon = leadingIcon,
    leadingIconSize = leadingIconSize ?: Dp.Unspecified,
    leadingIconModifier = leadingIconModifier,
    external = external,
    style = LocalLinkStyle.current.copy(hoverColor = LINK_HOVER_COLOR)
  )
}
