/*
 * Draws a section's content from a scope that supplies the section id.
 */
package com.jetbrains.toolbox.ui.widget.spec

import androidx.compose.runtime.Composable

interface WidgetSectionRenderer {
    @Composable
    fun render(scope: WidgetSectionRendererScope)
}
