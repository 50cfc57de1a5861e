/*
 * Composable slot that draws a page's title-bar filters into a FlowRowScope, where items wrap
 * across lines.
 */
package com.jetbrains.toolbox.ui.layout.spec

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

interface PageFiltersSlot {
    @Composable
    fun render(scope: FlowRowScope)
}
