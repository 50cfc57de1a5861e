package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.HSpacer

// Accessors for the troubleshooting card's delegated local state.
private fun troubleshootingCardColor(colorDelegate: MutableState<Color>): Color = colorDelegate.value

/**
 * Writing the value makes Compose recompose every scope that read this state, so each setter here
 * triggers a redraw of its readers.
 */
private fun setTroubleshootingCardColor(colorDelegate: MutableState<Color>, color: Color) {
  colorDelegate.value = color
}

private fun troubleshootingCardCursor(cursorDelegate: MutableState<PointerIcon>): PointerIcon = cursorDelegate.value

private fun setTroubleshootingCardCursor(cursorDelegate: MutableState<PointerIcon>, icon: PointerIcon) {
  cursorDelegate.value = icon
}

private fun troubleshootingCardCopyButtonEnabled(copyButtonEnabledStateDelegate: MutableState<Boolean>): Boolean =
  copyButtonEnabledStateDelegate.value

private fun setTroubleshootingCardCopyButtonEnabled(copyButtonEnabledStateDelegate: MutableState<Boolean>, enabled: Boolean) {
  copyButtonEnabledStateDelegate.value = enabled
}

/**
 * Reading the value inside a composable subscribes that composable, so a later URL change
 * recomposes it.
 */
private fun accountCardSignupUrl(signupUrlDelegate: State<String>): String = signupUrlDelegate.value

@Composable
private fun ColumnScope.anonymousCardContent(
  i18n: I18n,
  onLogInClick: () -> Unit,
  signupUrl: String,
  onCreateAccountClick: () -> Unit,
) {
  Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    Link(i18n.tr("Log in"), onClick = onLogInClick, useSmallText = true)
    // This is the same 2.5-unit gap used between the Troubleshoot and Cancel links.
    HSpacer(getUnit(2.5))
    Link(
      text = i18n.tr("Create an account"),
      url = signupUrl,
      onClick = onCreateAccountClick,
    )
  }
}

/**
 * The RowScope receiver means this can only be called inside a Row.
 */
@Composable
private fun RowScope.anonymousCardNotLoggedIn(i18n: I18n) {
  Row(
    modifier = Modifier.heightIn(min = getUnit(3)),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(text = i18n.tr("You are not logged in to JetBrains Account"))
  }
}

@Composable
private fun ColumnScope.authenticatingCardContent(
  i18n: I18n,
  onTroubleshootRequest: () -> Unit,
  onLoginCancel: () -> Unit,
) {
  Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top
  ) {
    Link(i18n.tr("Troubleshoot…"), onClick = onTroubleshootRequest)
    HSpacer(getUnit(2.5))
    Link(i18n.tr("Cancel"), onClick = onLoginCancel)
  }
}
