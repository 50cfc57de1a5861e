package com.jetbrains.toolbox.ai.chat.ui.components.history

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.MoreIcon

/**
 * Shared anchor lambdas: the default more-icon anchor and an empty one.
 */
object ComposableSingletonsChatHistoryMenu {
  @JvmField
  val lambda_700043730: @Composable () -> Unit = { MoreIcon(tooltip = "Chat actions") }

  @JvmField
  val lambda_2080990048: @Composable () -> Unit = {}
}
