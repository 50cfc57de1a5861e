/*
 * Renders the account area of the main window sidebar: an account icon inside the main menu anchor
 * for a signed-in account, that account's name as text, or, when anonymous, a "Settings" label
 * followed by a pill-shaped "Log in" badge. Label colors come from LocalSidebarItemTextColor,
 * which stays Color.Unspecified unless an enclosing composable provides a value. Each text reports
 * overflow to the caller through a callback. The badge writes its overflow flag into a
 * caller-owned MutableState and takes its opacity from a caller-supplied State.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.MainMenuMetadata
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.components.mainmenu.AccountAnchorIcon
import com.jetbrains.toolbox.ui.components.mainmenu.MainMenuAnchor
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.body3

// Text color for sidebar items, provided by the enclosing sidebar.
private val LocalSidebarItemTextColor: ProvidableCompositionLocal<Color> = compositionLocalOf { Color.Unspecified }

/**
 * Wraps the account icon at the given size in the main menu anchor, passing the self-update state
 * through MainMenuMetadata.
 */
@Composable
private fun AuthenticatedAccountAnchor(appUpdates: SelfUpdateViewState, account: Account.JetBrains, size: Dp) {
  MainMenuAnchor(MainMenuMetadata(appUpdates, false, false)) {
    AccountAnchorIcon(account, size)
  }
}

@Composable
private fun AnonymousAccountContent(
  i18n: I18n,
  onTextOverflow: (Boolean) -> Unit,
  loginBadgeAlpha: State<Float>,
  loginBadgeHasVisualOverflow: MutableState<Boolean>,
) {
  // Both children align by baseline, so the label text and the badge text share a baseline even
  // though the badge has padding and a minimum height.
  SpacedRow(spacing = 0.75.unit) {
    TextWithOverflow(
      i18n.tr("Settings"),
      modifier = Modifier.alignByBaseline().testTag("JB_ANONYMOUS_MENU_ANCHOR_TEXT"),
      color = LocalSidebarItemTextColor.current,
      onTextOverflow = onTextOverflow,
    )

    // The alpha is read once, so the drawn opacity and the accessibility decision below always use
    // the same value. Reading it here also makes this composable recompose when the State changes.
    val loginBadgeAlphaValue = loginBadgeAlpha.value
    Box(
      modifier = Modifier.alignByBaseline()
        .alpha(loginBadgeAlphaValue)
        .let {
          // A fully transparent badge is hidden from accessibility services
          if (loginBadgeAlphaValue == 0f) {
            it.semantics(mergeDescendants = false) {
              hideFromAccessibility()
            }
          } else {
            it
          }
        }
        .background(color = CrystalPalette.Blues.primaryAccent.current, shape = RoundedCornerShape(50))
        .heightIn(min = 15.dp)
        .padding(
          start = 0.75.unit,
          top = 0.dp,
          end = 0.75.unit,
          bottom = 1.dp,
        ),
      contentAlignment = Alignment.Center,
    ) {
      // Clip cuts the badge text at its edge without an ellipsis, and overflow is still reported
      // so the caller can see when "Log in" does not fit.
      TextWithOverflow(
        text = i18n.tr("Log in"),
        modifier = Modifier.testTag("JB_ANONYMOUS_MENU_ANCHOR_BADGE_TEXT"),
        color = CrystalPalette.Grays.white93,
        overflow = TextOverflow.Clip,
        style = MaterialTheme.typography.body3,
        onTextOverflow = { hasOverflow -> loginBadgeHasVisualOverflow.value = hasOverflow },
      )
    }
  }
}

@Composable
private fun AuthenticatedAccountText(name: String, onTextOverflow: (Boolean) -> Unit) {
  // The name uses the same provided sidebar color as the anonymous "Settings" label, and its
  // overflow goes straight to the caller's callback.
  TextWithOverflow(
    text = name,
    modifier = Modifier.testTag("JB_AUTHENTICATED_MENU_ANCHOR_TEXT"),
    color = LocalSidebarItemTextColor.current,
    onTextOverflow = onTextOverflow,
  )
}
