package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class ViewSectionScrollableAreaScope : HasSeparator {
    /**
     * Displays the provided [content] in a centered text column whose maximum width doesn't ever exceed [ViewSectionScrollableAreaMaxTextWidth].
     *
     * This function aligns the content horizontally in the center of the section and limits its maximum line width.
     */
    @Composable
    fun textArea(content: @Composable () -> Unit) {
        // The outer box spans the full width so the capped inner column can be centered within the
        // section instead of wrapping its own width.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // Only the maximum width is capped. Narrower content shrinks the column, and text
            // stays start-aligned inside it.
            Box(Modifier.widthIn(max = ViewSectionScrollableAreaMaxTextWidth), contentAlignment = Alignment.TopStart) {
                content()
            }
        }
    }
}
