/*
 * Renders the given content as is, with no wrapper or styling.
 */
package com.jetbrains.toolbox.ai.chat.ui.widgets

import androidx.compose.runtime.Composable

@Composable
fun EmbeddedUiBubble(content: @Composable () -> Unit) {
  content()
}
