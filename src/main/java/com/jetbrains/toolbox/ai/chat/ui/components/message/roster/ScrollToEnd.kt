/*
 * Animates the scroll state to its maximum offset and suspends until it reaches the bottom.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.roster

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToEnd(
  verticalScrollState: ScrollState
) {
  verticalScrollState.animateScrollTo(verticalScrollState.maxValue)
}
