package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRendererScope

/**
 * Holds no state; the whole section's content comes from ToolsSection.
 */
class ToolsSectionRenderer : WidgetSectionRenderer {
    @Composable
    override fun WidgetSectionRendererScope.render() {
        ToolsSection()
    }
}
