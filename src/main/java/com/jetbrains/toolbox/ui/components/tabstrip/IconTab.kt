/*
 * Renders a clickable tab that holds only an icon. It is built on Tab with selected fixed to false
 * and appearHovered turned on, so the icon tint switches from color to hoverColor whenever Tab
 * reports the pointer over it.
 */
package com.jetbrains.toolbox.ui.components.tabstrip

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.image.ImageKey

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.theme.CrystalPalette

internal val IconTabIconSize = getUnit(2)

/**
 * The icon is drawn inside a container of this separate size rather than at its own size alone.
 */
private val IconTabIconContainerSize = getUnit(2.5)

internal val IconTabIconColor = CrystalPalette.General.secondaryIcon

internal val IconTabIconHoverColor = CrystalPalette.General.primaryIcon

@Composable
fun IconTab(
    iconKey: ImageKey,
    modifier: Modifier = Modifier,
    color: Color = IconTabIconColor.current,
    hoverColor: Color = IconTabIconHoverColor.current,
    onClick: () -> Unit,
) = Tab(
    selected = false,
    onClick = onClick,
    modifier = modifier,
    appearHovered = true
) { isHovered ->
    Icon(iconKey, size = IconTabIconSize, containerSize = IconTabIconContainerSize, tint =  if (isHovered) hoverColor else color)
}
