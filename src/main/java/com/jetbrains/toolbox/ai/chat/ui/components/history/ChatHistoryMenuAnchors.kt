/*
 * Shared anchor lambdas: a More icon with the same tooltip as ChatHistoryMenu's default, and an
 * empty one.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.history

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.MoreIcon

object ChatHistoryMenuAnchors {
  @JvmField
  val moreIconAnchor: @Composable () -> Unit = { MoreIcon(tooltip = "Chat actions") }

  @JvmField
  val emptyAnchor: @Composable () -> Unit = {}
}
