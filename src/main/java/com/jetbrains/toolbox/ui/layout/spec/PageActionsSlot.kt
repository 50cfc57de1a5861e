/*
 * Composable slot that draws a page's title-bar actions into a RowScope supplied by the caller.
 */
package com.jetbrains.toolbox.ui.layout.spec

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

interface PageActionsSlot {
    @Composable
    fun render(scope: RowScope)
}
