/*
 * Renders a back link that fires on either a mouse click or the back hotkey, and tells one
 * callback which of the two triggered it. NavigateBackLink binds that callback to the current
 * navigator, so the navigator's back call gets the trigger source.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.navigation.navigateBack
import org.jetbrains.crystal.Link
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.hotkeys.BoxWithHotkey

/**
 * "Back" link that reports a mouse click or the back hotkey to [onClick].
 */
@Composable
fun BackLink(
  label: LocalizableString = trl("Back"),
  modifier: Modifier = Modifier,
  onClick: (FusEnums.UIGenerator) -> Unit,
) {
  val i18n = localI18n.current
  // The hotkey wrapper and the link share one localized label, but each reports its own trigger
  // (HOTKEY or MOUSE) to onClick.
  BoxWithHotkey(navigateBack, label.localize(i18n), modifier, { onClick(FusEnums.UIGenerator.HOTKEY) }) {
    Link(
      label.localize(i18n),
      onClick = { onClick(FusEnums.UIGenerator.MOUSE) },
      leadingIcon = GenericImageKeys.chevronLeft,
      leadingIconSize = 2.unit,
      leadingIconSpacer = 0.unit
    )
  }
}

@Composable
fun NavigateBackLink(modifier: Modifier = Modifier) {
  val navigator = localNavigator.current
  // The label comes from the navigator's backLabel instead of the default "Back".
  BackLink(navigator.backLabel, modifier) { uiGenerator -> navigator.back(generator = uiGenerator) }
}
