package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.state.CurrentChatState
import com.jetbrains.toolbox.ai.chat.state.ExistingChatState

/** The chat the window shows: the current session, or a new chat with the model last picked for one. */
@Composable
fun collectCurrentChat(): CurrentChatState {
    val session = ChatCommonStateEntity.singleOrNull()?.currentSession
    return if (session != null) ExistingChatState(session) else ChatTransientStateEntity.newChat()
}
