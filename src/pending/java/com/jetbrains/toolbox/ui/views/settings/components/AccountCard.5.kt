package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.accounts.AuthLandingAction
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState.GoogleAccount
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState.GoogleAccount.LoggedIn
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState.GoogleAccount.LoggedOut
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState.GoogleAccount.LoggingIn
import org.jetbrains.crystal.Button

@Composable
private fun RowScope.googleAccountActions(state: GoogleAccount, i18n: I18n, model: SettingsViewModel.Accounts) {
  // Each account state gets exactly one button: a session can be logged out, a pending login
  // cancelled, and a new login started with AuthLandingAction.SHOW_WINDOW.
  when(state) {
    is LoggedIn -> Button(i18n.tr("Log out"), onClick = {
      model.googleAccountProvider.logout()
    })
    is LoggingIn -> Button(i18n.tr("Cancel"), onClick = {
      model.googleAccountProvider.cancelLogin()
    })
    is LoggedOut -> Button(i18n.tr("Log in"), onClick = {
      model.googleAccountProvider.initiateLogin(AuthLandingAction.SHOW_WINDOW)
    })
  }
}

/**
 * Shows the name only. Unlike the Google account row, it offers no action button.
 */
@Composable
private fun RowScope.enterpriseAccountName(fullName: String) {
  Text(fullName)
}
