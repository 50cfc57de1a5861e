/*
 * Renders a clickable "New chat" label that, when enabled and clicked, resets the chat by setting
 * the current session to null on ChatCommonStateEntity. The reset is wrapped in changeDatabase, so
 * it runs as a database change rather than as local UI state.
 */
package com.jetbrains.toolbox.ai.chat.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.ui.components.layout.DefaultClickablePadding
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.decorations.clickable
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Clickable element that starts a new chat by clearing the current session. [modifier] will work exactly the same as usual composable modifiers.
 */
@Composable
fun NewChatButton(
        modifier: Modifier = Modifier,
        enabled: Boolean = true
) {
    // The caller's modifier comes first and padding comes after clickable, so the clickable area
    // includes DefaultClickablePadding. The remembered MutableInteractionSource keeps the same
    // interaction state across recompositions. With enabled set to false, clicks are ignored.
    HorizontalZebra(
            spacing = 0.5.unit,
            modifier = modifier
                    .clickable(
                            enabled = enabled,
                            interactionSource = remember { MutableInteractionSource() },
                            indication = rememberDefaultIndication(),
                            onClick = changeDatabase { with(ChatCommonStateEntity) { setCurrentSession(null) } }
                    )
                    .padding(DefaultClickablePadding),
            content = { BasicText("New chat") }
    )
}
