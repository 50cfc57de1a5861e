/*
 * Lays out one tray-widget section as a full-width column on the island background. The header is
 * composed above the content, and both sit inside the section's padding.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.theme.CrystalPalette

/** A widget section is an island: same corners and background. */
val widgetSectionCornerRadius: Dp = islandCornerRadius
/**
 * The same shape clips the column, so the background fill follows the rounded corners.
 */
val widgetSectionShape: RoundedCornerShape = RoundedCornerShape(widgetSectionCornerRadius)
val widgetSectionPadding: PaddingValues = PaddingValues(0.75.unit)

/**
 * One section of the tray widget: its header above its content, on the island background.
 */
@Composable
fun WidgetSection(
    modifier: Modifier = Modifier,
    padding: PaddingValues = widgetSectionPadding,
    header: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // Modifier order matters here. The clip comes before the background, so the fill is cut to the
    // rounded shape. The padding comes last, so it insets the children and not the background.
    Column(
        modifier.fillMaxWidth()
            .clip(widgetSectionShape)
            .background(CrystalPalette.General.islandBackground.current)
            .padding(padding)
    ) {
        header()
        content()
    }
}
