/*
 * Renders one chat roster entry by matching its MessageRosterWidget subtype to the bubble
 * composable that draws it, passing the caller's modifier through.
 */
package com.jetbrains.toolbox.ai.chat.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ai.chat.ui.components.message.bubble.AssistantMessageBubble
import com.jetbrains.toolbox.ai.chat.ui.components.message.bubble.FunctionCallBubble
import com.jetbrains.toolbox.ai.chat.ui.components.message.bubble.UserMessageBubble

/**
 * The when has no else branch, so each widget kind needs its own case; the interactive request
 * branch hands over only its content and not the modifier.
 */
@Composable
fun Widget(widget: MessageRosterWidget, modifier: Modifier = Modifier) = when (widget) {
    is MessageRosterWidget.UserWidget -> UserMessageBubble(widget, modifier)
    is MessageRosterWidget.AssistantWidget -> AssistantMessageBubble(widget, modifier)
    is MessageRosterWidget.FunctionCallWidget -> FunctionCallBubble(widget, modifier)
    is MessageRosterWidget.SystemWidget -> TODO()

    is MessageRosterWidget.InteractiveRequestWidget -> EmbeddedUiBubble(widget.content)
}
