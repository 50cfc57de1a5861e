/*
 * Renders an assistant answer as selectable markdown by parsing its text into a skeleton and
 * passing the generation speed to the markdown renderer, so the animation follows the stream.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.bubble

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ai.chat.ChatDefaults
import com.jetbrains.toolbox.ai.chat.ui.widgets.MessageRosterWidget
import com.jetbrains.toolbox.markdown.MarkdownText
import com.jetbrains.toolbox.markdown.configuration.MarkdownConfiguration
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeleton

/** The assistant's answer as markdown, typed out at the speed it arrives while it is in progress. */
@Composable
fun AssistantMessageBubble(
  widget: MessageRosterWidget.AssistantWidget,
  modifier: Modifier = Modifier,
) {
  val finished = widget is MessageRosterWidget.AssistantCompletedWidget
  // The text is parsed again only when the text or the finished flag changes, so an answer that
  // completes without new text is still parsed again with the flag set.
  val root = remember(widget.text, finished) { MarkdownSkeleton.parse(widget.text, finished) }
  // Kept for the bubble's lifetime, with animation ticks taken from ChatDefaults.
  val configuration = remember { MarkdownConfiguration(MarkdownConfiguration.Animation.default(ChatDefaults.ANIMATION_TICK)) }
  SelectionContainer(modifier.fillMaxWidth().padding(end = getUnit(5))) {
    MarkdownText(root, widget.generationSpeed, configuration)
  }
}
