/*
 * Renders a back link that fires from a mouse click or from the navigate-back hotkey and passes
 * that source to onClick. NavigateBackLink connects it to the navigator and titles it after the
 * previous screen.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator.HOTKEY
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator.MOUSE
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.navigateBack
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.hotkeys.BoxWithHotkey

@Composable
fun BackLink(
  text: LocalizableString = trl("Back"),
  modifier: Modifier = Modifier,
  onClick: (UIGenerator) -> Unit
) {
  val i18n = LocalI18n.current
  val navigateBackHotkey = navigateBack
  // Remembered per onClick, so the hotkey box keeps a stable lambda across recompositions until a
  // new callback arrives.
  val hotkey = remember(onClick) { { onClick(HOTKEY) } }
  BoxWithHotkey(navigateBackHotkey, text.localize(i18n), modifier, hotkey) {
    Link(
      text = text.localize(i18n),
      leadingIcon = GenericImageKeys.chevronLeft,
      leadingIconSize = 2.unit,
      leadingIconSpacer = 0.unit,
      onClick = { onClick.invoke(MOUSE) }
    )
  }
}

@Composable
fun NavigateBackLink(
  modifier: Modifier = Modifier,
) {
  val navigator = LocalNavigator.current
  val previousScreenValue by navigator.previousScreen.collectAsState()
  val previousScreen = previousScreenValue
  // Falls back to the localizable "Back" text when there is no previous screen or it has no
  // navigation title.
  val title = previousScreen?.navigationTitle ?: trl("Back")
  // Remembered per navigator, so BackLink's own remembered hotkey lambda is not rebuilt on every
  // recomposition.
  val navigateBack = remember(navigator) { { generator: UIGenerator -> navigator.back(generator = generator) } }
  BackLink(title, modifier, navigateBack)
}
