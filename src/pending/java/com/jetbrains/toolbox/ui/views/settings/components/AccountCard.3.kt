package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.CopyToClipboard
import com.jetbrains.toolbox.ui.components.CopyToClipboardScope
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable

@Composable
private fun AuthenticatingCardLoader(i18n: I18n) {
  Row(
    modifier = Modifier
      .heightIn(min = 3.unit),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Loader(
      content = {
        Text(
          text = i18n.tr("Waiting for login in the default browser…")
        )
      }
    )
  }
}

@Composable
private fun RowScope.TroubleshootingCardCopyButton(
  copyButtonEnabled: MutableState<Boolean>,
  troubleshootText: AnnotatedString,
  linkHoverColor: Color,
  linkColor: Color,
  jba: JetBrainsAccountProvider,
  cursor: MutableState<PointerIcon>,
  layoutResult: MutableState<TextLayoutResult?>,
  color: MutableState<Color>
) {
  CopyToClipboard(enabled = copyButtonEnabled.value) {
    // Leaving resets only the cursor; colour and copy state keep their last hover value.
    val onExit = remember {
      {
        cursor.value = PointerIcon.Default
      }
    }
    // Hovering the copy button highlights it, shows a hand cursor and enables copying.
    val onHover = remember(troubleshootText, linkHoverColor, linkColor) {
      { position: Offset ->
        if (copyButtonHovered(layoutResult.value, troubleshootText, position)) {
          color.value = linkHoverColor
          cursor.value = PointerIcon.Hand
          copyButtonEnabled.value = true
        } else {
          color.value = linkColor
          cursor.value = PointerIcon.Default
          copyButtonEnabled.value = false
        }
      }
    }
    val hoverableModifier = Modifier.cursor(cursor.value).hoverable(onExit = onExit, onHover = onHover)
    // Keyed on this scope as well, so a new CopyToClipboard scope gets a handler that launches in
    // it.
    val onTextTap = remember(troubleshootText, jba, this) {
      PointerInputEventHandler {
        // Taps before the first text layout are ignored because there is no layout to map
        // positions against. The link runs in the CopyToClipboard scope rather than inside the
        // gesture detector.
        detectTapGestures { position ->
          layoutResult.value?.let { layoutResult ->
            this@CopyToClipboard.scope.launch {
              // Maps the tap to a character offset; only a URL annotation spanning that offset is
              // opened, so taps elsewhere in the text do nothing.
              val tapOffset = layoutResult.getOffsetForPosition(position)
              troubleshootText.getUrlAnnotations(tapOffset, tapOffset).firstOrNull()?.item?.let { event ->
                jba.onLink(event, null)
              }
            }
          }
        }
      }
    }
    // Keyed on the plain text, so gesture detection restarts only when the characters change.
    val modifier = hoverableModifier.pointerInput(troubleshootText.text, onTextTap)
    // Stores each layout so that hover and tap can map pointer positions to characters.
    val onTextLayout = remember { { result: TextLayoutResult -> layoutResult.value = result } }
    Text(
      text = troubleshootText,
      modifier = modifier,
      onTextLayout = onTextLayout
    )
  }
}
