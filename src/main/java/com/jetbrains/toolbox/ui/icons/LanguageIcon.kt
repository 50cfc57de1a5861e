package com.jetbrains.toolbox.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.ui.rhizome.MediaTypeIconEntity

import org.jetbrains.crystal.Icon

/**
 * Renders an [Icon] from a [com.jetbrains.toolbox.ui.rhizome.MediaTypeIconEntity] entry looked up
 * by [key]. Renders nothing if no matching entity exists.
 */
@Composable
fun LanguageIcon(
    key: String,
    iconSize: Dp,
    containerSize: Dp,
    modifier: Modifier = Modifier,
    containerModifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
) {
    // A missing entity returns before Icon is called, so nothing is emitted and neither modifier
    // is applied.
    val dbIcon = MediaTypeIconEntity.findIcon(key) ?: return
    // modifier goes to the icon, while containerModifier goes to the container.
    Icon(
        key = dbIcon,
        size = iconSize,
        modifier = modifier,
        tint = tint,
        containerSize = containerSize,
        containerModifier = containerModifier,
    )
}
