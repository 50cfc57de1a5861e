/*
 * Writes each Boolean received from a flow straight into a Compose state, so collecting the flow
 * controls whether the scroll-to-end button shows.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.roster

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class DisplayScrollToEndButtonCollector(
  private val displayScrollToEndButton: MutableState<Boolean>
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    displayScrollToEndButton.value = value
  }
}
