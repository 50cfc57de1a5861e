package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.accounts.getJba
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import kotlinx.coroutines.launch
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun AnonymousCard(signupUrl: String, onLogInClick: () -> Unit, onCreateAccountClick: () -> Unit) {
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  // Keep the default horizontal paddings, drop the vertical ones
  Field(paddings = PaddingValues(defaultFieldPaddings.calculateStartPadding(layoutDirection), getUnit(0),
                                 defaultFieldPaddings.calculateEndPadding(layoutDirection), getUnit(0)), fieldItems = {
    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Start) {
      describedAction(i18n.tr("Sign up for JetBrains Account on the website"), signupUrl, "https://jetbrains.com/")
      Spacer(Modifier.width(getUnit(3)))
    }
    secondaryButtonHeight {

      OutlinedButton(onLogInClick) { Text(i18n.tr("Log in to JetBrains Account")) }

      Spacer(Modifier.width(getUnit(3)))

      primaryButtonHeight { Button(onCreateAccountClick) { Text(i18n.tr("Create JetBrains Account")) } }
    }
  }, actionIcons = {
    Text(i18n.tr("You are currently using Toolbox Apps as an anonymous user. If you want to use remote development, you can use an existing JetBrains Account, sign " +
                   "up for a new one on the website or connect your existing SSH Server.")

    )
  })
}

@Composable
private fun AuthenticatingCard(modifier: Modifier = Modifier, onTroubleshootRequest: () -> Unit, onLoginCancel: () -> Unit) {
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  // This uses the same paddings as AnonymousCard, keeping the horizontal default and dropping the
  // vertical one, and makes the field highlightable as FormFields.TroubleshootLogin.
  Field(modifier.highlightable(FormFields.TroubleshootLogin),
        PaddingValues(defaultFieldPaddings.calculateStartPadding(layoutDirection), getUnit(0),
                      defaultFieldPaddings.calculateEndPadding(layoutDirection), getUnit(0)), fieldItems = {
    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Start) {
      describedAction(i18n.tr("Having troubles logging in?"), onTroubleshootRequest, i18n.tr("Copy sign in link"))
    }
    Row {
      Button(onLoginCancel) { Text(i18n.tr("Cancel")) }
    }
  }, actionIcons = {
    Text(i18n.tr("Toolbox App is waiting for authentication..."))
  })
}

// True when the position lies over the "copyButton" annotation of the text
private fun copyButtonHovered(textLayoutResult: TextLayoutResult?, text: AnnotatedString, position: Offset): Boolean {
  // Returns false until the first onTextLayout call has stored a layout result.
  val offset = textLayoutResult?.getOffsetForPosition(position)
  return offset?.let { text.getStringAnnotations(offset, offset).firstOrNull { it.tag == "copyButton" } } != null
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun TroubleshootingCard(onTroubleshootEnd: () -> Unit) {
  val jba = getJba(LocalAccountManager.current)
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  val localScope = rememberCoroutineScope()
  // The typed token survives state saving and restoration. The loader and hover states are only
  // remembered and reset to their defaults.
  val textState = rememberSaveable { mutableStateOf(TextFieldValue("")) }
  val loaderState = remember { mutableStateOf(false) }
  val textLayoutResult = remember<MutableState<TextLayoutResult?>> { mutableStateOf(null) }
  val actionColor = CrystalPalette.Blues.secondaryAccent.current
  val actionHoverColor = CrystalPalette.Blues.secondaryAccentHover.current
  val annotatedTextColor = remember { mutableStateOf(actionColor) }
  val iconCursor = remember { mutableStateOf(PointerIcon.Default) }
  val copyButtonEnabledState = remember { mutableStateOf(true) }

  // The string is rebuilt on every recomposition, so a change to annotatedTextColor recolours the
  // link. The "copyButton" annotation covers only the translated "Copy link" text.
  val troubleshootText = buildAnnotatedString {
    pushStyle(SpanStyle(annotatedTextColor.value))
    pushStringAnnotation("copyButton", "copyButton")
    append(i18n.tr("Copy link"))
    pop()
    // The first pop closes the annotation and the second closes the colour style, so the space and
    // the sentence after it stay unannotated and uncoloured.
    pop()
    append(" ")
    append(i18n.tr("and open it in browser to get authorization token"))
  }

  Field(paddings = PaddingValues(defaultFieldPaddings.calculateStartPadding(layoutDirection), getUnit(0),
                                 defaultFieldPaddings.calculateEndPadding(layoutDirection), getUnit(0)), title = {
    BasicText(troubleshootText, Modifier.pointerHoverIcon(iconCursor.value).pointerInput(Unit) {
      awaitEachGesture {
        val down = awaitFirstDown()
        // Presses outside the "copyButton" range are not consumed, so other handlers still receive
        // them.
        if (copyButtonHovered(textLayoutResult.value, troubleshootText, down.position)) {
          down.consume()
          // Copies only on a completed tap. A cancelled gesture, or a release after the pointer
          // leaves the bounds, yields null and copies nothing.
          if (waitForUpOrCancellation() != null && copyButtonEnabledState.value) jba.copySignInLink()
        }
      }

    }.onPointerEvent(PointerEventType.Move) {
      // Move events can arrive without changes. Without this guard, first() would throw.
      if (it.changes.isEmpty()) return@onPointerEvent
      val hovered = copyButtonHovered(textLayoutResult.value, troubleshootText, it.changes.first().position)
      annotatedTextColor.value = if (hovered) actionHoverColor else actionColor
      iconCursor.value = if (hovered) PointerIcon.Hand else PointerIcon.Default
    }

      .fillMaxWidth(), onTextLayout = {
      textLayoutResult.value = it
    })
  }, fieldItems = {
    if (loaderState.value) {
      // While a sign-in is running, the Cancel button is hidden.
      CircularProgressIndicator()
    } else {
      OutlinedButton(onTroubleshootEnd) { Text(i18n.tr("Cancel")) }
    }
  }, actionIcons = {
    TextField(textState.value, { textState.value = it }, Modifier.weight(1f))
    Spacer(Modifier.width(getUnit(3)))
    Button({
      localScope.launch {
        // Set before the suspending call, so the indicator shows for the whole sign-in.
        loaderState.value = true
        try {
          jba.signIn(textState.value.text)
        } finally {
          loaderState.value = false
        }
        // Runs only when signIn returns normally. If it throws, the finally block still clears the
        // loader, but the card stays open and the exception leaves the coroutine.
        onTroubleshootEnd()
      }
    }) { Text(i18n.tr("Sign in")) }
  })
}
