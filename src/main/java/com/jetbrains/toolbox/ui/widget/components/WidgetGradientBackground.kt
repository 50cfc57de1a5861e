/*
 * Renders the widget's gradient spots as a Background and takes its window color from the current
 * theme palette.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.components.Background
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * [Background] implementation that renders the widget gradient spots via [RenderWidgetGradientSpots].
 */
class WidgetGradientBackground : Background {
    @Composable
    override fun render(modifier: Modifier) {
        // Drawing is entirely delegated, with the caller's modifier passed through unchanged.
        RenderWidgetGradientSpots(modifier)
    }

    @Composable
    override fun windowBackground(): Color = CrystalPalette.General.windowBackground.current
}
