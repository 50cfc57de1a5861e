/*
 * Lays out the chat header as one full-width row, with a weighted group of history controls first
 * and the new-chat button after it. History controls appear only when at least one chat session
 * entity exists, and they list sessions newest first. The caller supplies whether the sidebar
 * button is enabled and whether the sidebar is visible, and both values pass straight down.
 */
package com.jetbrains.toolbox.ai.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.ui.components.history.ChatHistory

import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun ChatHeader(
    sidebarButtonEnabled: Boolean,
    sidebarIsVisible: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                top = 1.unit,
                start = 1.unit,
                end = 1.unit,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Sorting by created in descending order puts the newest session first; the list is read
        // again whenever this row body recomposes.
        val chatHistories = ChatSessionEntity.all().sortedByDescending { it.created }
        // weight(1f) gives this group all the width the new-chat button leaves, which pushes that
        // button to the end; both children align by baseline.
        HorizontalZebra(
            0.5.unit,
            Modifier.weight(1f).alignByBaseline(),
        ) {
            // With no sessions the group stays empty, so neither the toggle nor the history list
            // is shown.
            if (chatHistories.isNotEmpty()) {
                ChatHistorySidebarButton(
                    enabled = sidebarButtonEnabled,
                    checked = sidebarIsVisible,
                )
                ChatHistory(chatHistories, sidebarIsVisible)
            }
        }
        NewChatButton(Modifier.alignByBaseline())
    }
}
