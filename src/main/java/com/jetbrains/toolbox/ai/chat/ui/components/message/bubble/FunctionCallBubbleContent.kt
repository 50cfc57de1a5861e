/*
 * Supplies a reusable row-scoped composable lambda that shows the localized text "Calling
 * functions...", for use inside a Row of a message bubble.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.bubble

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalI18n

internal object FunctionCallBubbleContent {
  internal val callingFunctionsText: @Composable RowScope.() -> Unit = {
    Text(LocalI18n.current.tr("Calling functions..."))
  }
}
