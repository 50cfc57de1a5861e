/*
 * Shows a user's chat message as a selectable, right-aligned rounded bubble with a tinted
 * background.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.bubble

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ai.chat.ui.widgets.MessageRosterWidget
import com.jetbrains.toolbox.markdown.MarkdownParagraphTextStyle
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun UserMessageBubble(
  widget: MessageRosterWidget.UserWidget,
  modifier: Modifier = Modifier,
) {
  // Start padding sits outside the row, keeping a left gap when the text fills the width.
  SelectionContainer(Modifier.padding(start = getUnit(5))) {
    // End arrangement pushes the bubble to the right edge of the full-width row.
    Row(
      modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End
    ) {
      // Background precedes padding, so the tint covers the padding and the text sits inset inside
      // it.
      Box(
        Modifier
          .background(CrystalPalette.General.secondaryBackground.current, RoundedCornerShape(getUnit(1)))
          .padding(getUnit(1.5))
      ) {
        Text(widget.text, style = UserMessageStyle)
      }
    }
  }
}

val UserMessageStyle: TextStyle
  /**
   * Reuses the markdown paragraph style, so user text matches rendered markdown paragraphs.
   */
  @Composable get() = MarkdownParagraphTextStyle
