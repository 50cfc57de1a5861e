/*
 * Renders clipboard text as HTML inside a settings section: clicking the button reads the
 * clipboard into remembered state, and the content view shows whatever that state holds, or a
 * fallback message when the clipboard has no text.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SimpleHtmlView

@Composable
fun ViewScope.TestWhatsNew() {
  // Starts empty, so nothing is rendered until the first paste; remember keeps the value across
  // recompositions.
  var whatsNewState by remember { mutableStateOf("") }
  val clipboardManager = LocalClipboardManager.current

  section.fill(
    leadingView = {
      Button(
        "Paste value from clipboard",
        primary = true,
        onClick = {
          whatsNewState = clipboardManager.getText()?.text ?: "There is no text information on the clipboard"
        }
      )
    },
    contentView = {
      SimpleHtmlView(whatsNewState)
    }
  )

}
