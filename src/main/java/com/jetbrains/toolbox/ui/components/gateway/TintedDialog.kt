/*
 * Builds error and warning dialogs: both public functions pass their arguments plus a palette
 * status color to TintedDialog. TintedDialog localizes the button label and hands everything to
 * the shared Dialog. The color reaches Dialog only as the danger flag.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * TintedDialog compares the tint to this color by equality, so only this color sets the danger
 * flag.
 */
private val DefaultErrorDialogColor = CrystalPalette.Statuses.red
private val DefaultWarningDialogColor = CrystalPalette.Statuses.yellow

/**
 * Set up a standard Toolbox red-colored dialog.
 */
@Composable
public fun ErrorDialog(
  confirm: () -> Unit,
  titleContent: @Composable (() -> Unit)? = {},
  primaryButtonLabel: LocalizableString? = trl("OK"),
  bodyContent: @Composable () -> Unit,
) {
  TintedDialog(DefaultErrorDialogColor, confirm, titleContent, primaryButtonLabel, bodyContent)
}

/**
 * Set up a standard Toolbox yellow-colored dialog.
 */
@Composable
public fun WarningDialog(
  confirm: () -> Unit,
  titleContent: @Composable (() -> Unit)? = {},
  primaryButtonLabel: LocalizableString? = trl("OK"),
  bodyContent: @Composable () -> Unit,
) {
  TintedDialog(DefaultWarningDialogColor, confirm, titleContent, primaryButtonLabel, bodyContent)
}

@Composable
private fun TintedDialog(
  tint: ThemeColor,
  confirm: () -> Unit,
  titleContent: @Composable (() -> Unit)? = {},
  primaryButtonLabel: LocalizableString? = trl("OK"),
  bodyContent: @Composable () -> Unit,
) {
  val i18n = LocalI18n.current
  // A null label, whether passed or defaulted, becomes an empty button text.
  val buttonLabel = primaryButtonLabel?.localize(i18n).orEmpty()

  Dialog(
    primaryButton = buttonLabel,
    onPrimaryAction = remember(confirm) { { _: EventGenerator -> confirm() } },
    danger = tint == DefaultErrorDialogColor,
    titleContent = titleContent,
    content = {
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        bodyContent()
      }
    },
  )
}
