/*
 * Composables for the chat screen and for its fallback when chats cannot be shown. Chat sets a
 * gradient background and the view title, then renders the kernel chat content with a menu style
 * whose item padding is overridden for everything inside it. ChatUnavailable draws a centered icon
 * and heading, and adds the reason text only when it has non-whitespace content.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ai.chat.ui.components.FullCenteredElement
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.theme.chatBackgroundColors
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.LocalMenuStyle

val MinHistorySidebarWidth = 140.dp
val HistorySidebarToChatGap = getUnit(1)
val MaxChatWidth = 700.dp

@Composable
fun Chat() {
  DefaultGradientBackgroundEffect(chatBackgroundColors)
  ViewTitleEffect(ViewTitle(trl("Chats")))

  // Start padding is half a unit wider than the other sides, giving menu items a slightly deeper
  // leading inset.
  val menuItemPadding = PaddingValues(
    start = getUnit(1.5),
    top = getUnit(1),
    end = getUnit(1),
    bottom = getUnit(1),
  )

  // Copying the current menu style keeps every other setting and swaps only the item padding, and
  // only for composables inside this block.
  CompositionLocalProvider(
    LocalMenuStyle provides LocalMenuStyle.current.copy(itemPaddingValues = menuItemPadding)
  ) {
    ChatContent.chatWithKernel()
  }
}

@Composable
fun ChatUnavailable(unavailableReason: String) {
  FullCenteredElement {
    VerticalZebra(spacing = getUnit(1), horizontalAlignment = Alignment.CenterHorizontally) {
      Icon(
        key = JetBrainsImageKeys.aiAssistant,
        size = getUnit(4),
        tint = Color.Unspecified,
      )
      Text(
        text = LocalI18n.current.tr("Chats are not available"),
        style = MaterialTheme.typography.h2
      )
      // A blank or whitespace-only reason leaves just the icon and the generic heading.
      if (unavailableReason.isNotBlank()) {
        Text(
          text = unavailableReason,
          style = MaterialTheme.typography.h3
        )
      }
    }
  }
}
