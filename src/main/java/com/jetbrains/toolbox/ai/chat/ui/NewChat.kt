/*
 * Renders the empty new-chat screen: up to three shuffled suggestion cards, each from a different
 * model, above an input panel. Clicking a card and sending from the panel both go through
 * createNewChat, which turns createNewChatBody into a plain string callback by passing it to
 * changeDatabase. createNewChatBody runs inside a ChangeScope: it creates a session and its
 * storage, adds the first user message, and makes the session current.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.message.MessageSuggestion
import com.jetbrains.toolbox.ai.chat.ui.components.message.controlPanel.ChatInputPanel
import com.jetbrains.toolbox.ai.chat.ui.components.message.suggestion.MessageSuggestion
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun NewChat(modifier: Modifier = Modifier) {
    val state = ChatTransientStateEntity.newChat()
    // Computed once per composition because remember has no keys. With five suggestions across two
    // models, distinctBy leaves two cards, so fewer than three can appear.
    val suggestions = remember { MessageSuggestion.all().shuffled().distinctBy { it.model }.take(3) }
    Column(
        Modifier.fillMaxSize().then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.weight(1f),
            contentAlignment = Alignment.Center
        ) {
            VerticalZebra(spacing = 22.dp) {
                for (suggestion in suggestions) {
                    val createNewChat = createNewChat(suggestion.model)
                    // Keyed on the callback and the suggestion, so a new lambda is built only when
                    // one of them changes.
                    val onClick = remember(createNewChat, suggestion) {
                        { createNewChat(suggestion.message) }
                    }
                    MessageSuggestion(
                        suggestion,
                        onClick = onClick
                    )
                }

            }
        }
        ChatInputPanel(
            onAttachContent = remember { {} },
            onSendMessage = createNewChat(state.llm),
        )
    }
}

@Composable
private fun createNewChat(model: LLMPointer): (String) -> Unit {
    // Keyed on the model, so the wrapped lambda is rebuilt only when the model changes.
    return changeDatabase(remember<ChangeScope.(String) -> Unit>(model) {
        { message -> createNewChatBody(model, message) }
    })
}

context(_: ChangeScope)
fun createNewChatBody(model: LLMPointer, message: String): ChatSessionEntity {
    val created = ChatSessionEntity.new(model)
    // The storage takes the just-created session, so the session must be created first.
    val storage = ChatStorageEntity.new(created)
    storage.appendUserMessage(message)
    created.setCurrent()
    return created
}
