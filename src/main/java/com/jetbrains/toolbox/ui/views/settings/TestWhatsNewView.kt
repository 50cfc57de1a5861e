/*
 * Shows a test screen that renders HTML pasted from the system clipboard. A footer button copies
 * the clipboard text into remembered Compose state, and the content area renders that state with
 * SimpleHtmlView, so each paste recomposes the view.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SimpleHtmlView

class TestWhatsNewView : UiRenderer<Screen.TestWhatsNew> {

  @Composable
  override fun render(data: Screen.TestWhatsNew) {
    View(data) {
      // Starts empty and survives recomposition, so pasted text stays shown until the next paste.
      var whatsNewState by remember {
        mutableStateOf("")
      }

      val clipboard = LocalClipboardManager.current

      section.fill(footer = {
        val onClick = remember(clipboard) {
          {
            // Uses a fallback message when getText returns null, so the view never shows stale
            // text after an empty paste.
            whatsNewState = clipboard.getText()?.text ?: "There is no text information on the clipboard"
          }
        }
        Button(
          onClick = onClick, text = "Paste value from clipboard", modifier = Modifier.fillMaxWidth(),
        )
      }) {
        SimpleHtmlView(whatsNewState)
      }
    }
  }
}
