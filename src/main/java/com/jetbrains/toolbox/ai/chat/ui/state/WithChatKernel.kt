package com.jetbrains.toolbox.ai.chat.ui.state

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.rhizome.ui.DatabaseChangeEffect

/** Shows [content] of a chat window once the chat state entities it reads exist. */
@Composable
fun withChatKernel(content: @Composable () -> Unit) {
  DatabaseChangeEffect(Unit) {
    ChatCommonStateEntity.ensureChatStateExists()
    ChatTransientStateEntity.ensureChatTransientStateExists()
  }
  content()
}
