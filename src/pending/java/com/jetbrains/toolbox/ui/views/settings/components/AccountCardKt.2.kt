package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.FastFadeInOut

@Composable
private fun ColumnScope.TroubleshootingDismissLink(
  i18n: I18n,
  onTroubleshootEnd: () -> Unit,
  loaderState: MutableState<Boolean>
) {
  Link(
    text = i18n.tr("Dismiss"),
    onClick = { onTroubleshootEnd() },
    isEnabled = !loaderState.value
  )
}

// Starts authorization in the background when a new, non-blank token is entered.
private fun onTroubleshootingTokenChanged(
  localScope: CoroutineScope,
  textState: MutableState<TextFieldValue>,
  errorState: MutableState<Boolean>,
  loaderState: MutableState<Boolean>,
  jba: JetBrainsAccountProvider,
  onTroubleshootEnd: () -> Unit,
  it: TextFieldValue
) {
  // Only a text change counts: TextFieldValue also changes when the caret or selection moves, and
  // those moves must not start another authorization.
  if (it.text != textState.value.text) {
    errorState.value = false
    // Blank input starts no authorization, but any earlier error is still cleared.
    if (it.text.isNotBlank()) {
      // Set before launching, so the Dismiss link is disabled and the dots loader appears while
      // authorize runs.
      loaderState.value = true
      localScope.launch {
        jba.authorize(it, onTroubleshootEnd, errorState, loaderState, textState)
      }
    }
  }
  // Assigned on every change, selection-only ones included, so the caret stays where the user put
  // it; it runs after the comparison above, which needs the old text.
  textState.value = it
}

@Composable
private fun RowScope.TroubleshootingTokenField(
  i18n: I18n,
  textState: MutableState<TextFieldValue>,
  localScope: CoroutineScope,
  jba: JetBrainsAccountProvider,
  onTroubleshootEnd: () -> Unit,
  loaderState: MutableState<Boolean>
) {
  // rememberSaveable keeps the error flag when the field is recreated.
  val errorState = rememberSaveable { mutableStateOf(false) }
  Input(
    value = textState.value,
    modifier = Modifier.width(TextFieldDefaults.MinWidth),
    hintText = i18n.tr("Authorization token"),
    isError = errorState.value,
    onValueChange = { onTroubleshootingTokenChanged(
      localScope,
      textState,
      errorState,
      loaderState,
      jba,
      onTroubleshootEnd,
      it
    ) },
  )
  FastFadeInOut(
    loaderState.value,
    modifier = Modifier.offset(x = 1.unit).fillMaxHeight().align(Alignment.CenterVertically)
  ) {
    DotsLoader()
  }
}

@Composable
private fun AccountCardTroubleshooting(model: SettingsViewModel.Accounts) {
  TroubleshootingCard(onTroubleshootEnd = model::endTroubleshooting)
}

@Composable
private fun AnimatedVisibilityScope.AuthenticatingSection(
  statisticsManager: StatisticsManager,
  windowId: String,
  model: SettingsViewModel.Accounts
) {
  val onTroubleshootRequest = {
    statisticsManager.logger.log(
      Fus.Counters.UI.jetBrainsAccount,
      FusEnums.UIAction.TROUBLESHOOT,
      FusEnums.UIGenerator.MOUSE,
      windowId
    )
    model.startTroubleshooting()
  }
  val onLoginCancel = model::cancelLogin
  AuthenticatingCard(
    onTroubleshootRequest = onTroubleshootRequest,
    onLoginCancel = onLoginCancel
  )
}

@Composable
private fun AnimatedVisibilityScope.SignupSection(
  model: SettingsViewModel.Accounts,
  statisticsManager: StatisticsManager,
  windowId: String
) {
  val state = model.jbaSignUpUrl.collectAsState()
  val onLogInClick = {
    statisticsManager.logger.log(
      Fus.Counters.UI.jetBrainsAccount,
      FusEnums.UIAction.LOGIN,
      FusEnums.UIGenerator.MOUSE,
      windowId
    )
    model.login()
  }
  // This click only logs the event and calls nothing on the model.
  val onCreateAccountClick = {
    statisticsManager.logger.log(
      Fus.Counters.UI.jetBrainsAccount,
      FusEnums.UIAction.REGISTER,
      FusEnums.UIGenerator.MOUSE,
      windowId
    )
  }
  AnonymousCard(
    signupUrl = state.value,
    onLogInClick = onLogInClick,
    onCreateAccountClick = onCreateAccountClick
  )
}

@Composable
private fun RowScope.AccountNameText(state: SettingsViewState.JetBrainsAccount){
  // Throws ClassCastException unless the state is LoggedIn, so callers may pass only a logged-in
  // account.
  Text(text = (state as SettingsViewState.JetBrainsAccount.LoggedIn).fullName)
}

@Composable
private fun RowScope.AccountEmailsText(state: SettingsViewState.JetBrainsAccount){
  // Same rule: the state must be LoggedIn or the cast throws.
  Text(text = (state as SettingsViewState.JetBrainsAccount.LoggedIn).allEmails)
}

@Composable
private fun AccountAvatar(
  state: SettingsViewState.JetBrainsAccount,
  avatarSize: Dp
) {
  // The cast also smart-casts state, which is why state.email needs no second cast; a non-LoggedIn
  // state throws.
  Avatar(
    name = (state as SettingsViewState.JetBrainsAccount.LoggedIn).fullName,
    email = state.email,
    size = avatarSize
  )
}
