package com.jetbrains.toolbox.platform.workspace.ui.widget

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRendererScope

/**
 * Widget section renderer that delegates all drawing to the ProjectsSection composable.
 */
public class ProjectsSectionRenderer public constructor() : WidgetSectionRenderer {
    @Composable
    public override fun render(scope: WidgetSectionRendererScope) {
        scope.ProjectsSection()
    }
}
