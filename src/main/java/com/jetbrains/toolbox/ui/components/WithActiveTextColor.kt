/*
 * Scopes a text color over composable content through the Material text style, picking the primary
 * palette color when active and the secondary one otherwise.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun withActiveTextColor(
    active: Boolean,
    color: Color = CrystalPalette.General.secondaryText.current,
    activeColor: Color = CrystalPalette.General.primaryText.current,
    content: @Composable () -> Unit
) {
    withTextColor(if (active) activeColor else color, content)
}

/**
 * Only the color of the inherited LocalTextStyle changes; font, size and other style fields carry
 * through.
 */
@Composable
fun withTextColor(color: Color, content: @Composable () -> Unit) = CompositionLocalProvider(
    LocalTextStyle provides LocalTextStyle.current.copy(color = color),
) { content() }
