/*
 * Empties the shared notification text after a fixed pause; if the coroutine is cancelled during
 * the pause, the text stays.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.input

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun clearNotificationAfterDelay(
  notification: MutableState<String>
) {
  delay(3000) // Show the message for 3 seconds
  notification.value = ""
}
