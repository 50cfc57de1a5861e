/*
 * Renders an open chat session: while shown it keeps the session's content loaded, shows a loader
 * until chat storage exists for the session, and then stacks the message list above an input
 * panel. Sending and stopping run through changeDatabase, calling appendUserMessage or stop on
 * that storage. A session state other than Idle marks the panel as busy and gives it an animated
 * border.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ai.chat.entities.ChatState
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.state.ExistingChatState
import com.jetbrains.toolbox.ai.chat.ui.components.message.controlPanel.ChatInputPanel
import com.jetbrains.toolbox.ai.chat.ui.components.message.roster.MessageRoster
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.rhizome.ui.localRhizomeContext
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun ExistingChat(chat: ExistingChatState, modifier: Modifier = Modifier) {
    val context = localRhizomeContext.current
    // Keeps the session content loaded for as long as this chat is shown.
    LaunchedEffect(chat.session.id) {
        // Run in the Rhizome context so that the session load sees the same database context as
        // the UI.
        withContext(context) {
            // awaitCancellation never returns on its own, so the block stays inside
            // withLoadedContent until the effect is cancelled, which happens when the chat leaves
            // composition or the session id changes.
            chat.session.withLoadedContent { awaitCancellation() }
        }
    }

    VerticalZebra(spacing = getUnit(1), modifier = Modifier.fillMaxSize().then(modifier), horizontalAlignment = Alignment.CenterHorizontally) {
        val chatStorage = ChatStorageEntity.findFor(chat.session)
        // A null lookup shows only the loader, and the early return skips the roster and the input
        // panel.
        if (chatStorage == null) {
            Loader(
                Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            )
            return@VerticalZebra
        }

        // Weight 1 gives the roster all leftover height, which keeps the input panel at the
        // bottom.
        MessageRoster(chat, chatStorage, modifier = Modifier.weight(1.0f), scrollableModifier = Modifier.padding(vertical = getUnit(0.25)))

        // Every non-Idle state counts as processing, not just one specific generating state.
        val isProcessing = chat.session.state != ChatState.Idle
        val processingModifier = if (isProcessing) Modifier.animatedBorder(islandCornerRadius) else Modifier

        ChatInputPanel(
            modifier = processingModifier,
            isProcessing = isProcessing,
            onAttachContent = {},
            onSendMessage = changeDatabase { message: String -> chatStorage.appendUserMessage(message) },
            onStopGeneration = changeDatabase { chatStorage.stop() }
        )
    }
}
