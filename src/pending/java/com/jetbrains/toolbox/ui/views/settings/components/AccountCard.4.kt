package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut

@Composable
private fun accountCardLambda1_0_2_3(
  i18n: I18n,
  statisticsManager: StatisticsManager,
  windowId: String,
  model: SettingsViewModel.Accounts,
  scope: RowScope,
) {
  Button(i18n.tr("Log out")) {
    // The usage event is recorded for this window before logout() runs. Every click from this
    // button is tagged as mouse-generated.
    statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount, FusEnums.UIAction.LOGOUT,
        FusEnums.UIGenerator.MOUSE, windowId)
    model.logout()
  }
}

@Composable
private fun accountCardLambda1_0_2(
  state: SettingsViewState.JetBrainsAccount,
  cardModifier: Modifier,
  i18n: I18n,
  statisticsManager: StatisticsManager,
  windowId: String,
  model: SettingsViewModel.Accounts,
  scope: AnimatedVisibilityScope,
) {
  // The card is only drawn for a logged-in account
  if (state !is SettingsViewState.JetBrainsAccount.LoggedIn) {
    return
  }
  // The layout direction is read here so the start and end paddings resolve to the correct sides
  // in right-to-left layouts.
  val layoutDirection: LayoutDirection = LocalLayoutDirection.current
  Card(
    { accountCardLambda1_0_2_0(state, this) },
    { accountCardLambda1_0_2_1(state, this) },
    cardModifier,
    // Horizontal field paddings only, no vertical padding
    PaddingValues(start = defaultFieldPaddings.calculateStartPadding(layoutDirection), top = 0.unit,
        end = defaultFieldPaddings.calculateEndPadding(layoutDirection), bottom = 0.unit),
    { accountCardLambda1_0_2_2(state, it) },
    { accountCardLambda1_0_2_3(i18n, statisticsManager, windowId, model, this) },
  )
}

@Composable
private fun accountCardLambda1(
  state: SettingsViewState.JetBrainsAccount,
  statisticsManager: StatisticsManager,
  windowId: String,
  model: SettingsViewModel.Accounts,
  cardModifier: Modifier,
  i18n: I18n,
) {
  // The three layers are stacked in one Box, so the fade between account states happens in place.
  // At most one condition below is true at a time.
  Box(modifier = Modifier.fillMaxWidth()) {
    FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggingIn) {
      accountCardLambda1_0_0(statisticsManager, windowId, model, this)
    }
    FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggedOut) {
      accountCardLambda1_0_1(model, statisticsManager, windowId, this)
    }
    // The early return in this block means it draws nothing once the state has left LoggedIn, even
    // if the block is still composed while its exit animation plays.
    FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggedIn) {
      accountCardLambda1_0_2(state, cardModifier, i18n, statisticsManager, windowId, model, this)
    }
  }
}

@Composable
private fun googleAccountCardLambda0(
  state: SettingsViewState.GoogleAccount,
  scope: RowScope,
) {
  // LoggingIn and LoggedOut are matched by equality, while LoggedIn is matched by type because it
  // carries the name and email.
  when (state) {
    is SettingsViewState.GoogleAccount.LoggedIn -> {
      Text(state.fullName)
    }
    SettingsViewState.GoogleAccount.LoggingIn -> {
      Text("Logging in\u2026")
    }
    SettingsViewState.GoogleAccount.LoggedOut -> {
      SecondaryText("Acme-team only integration with Google account")
    }
  }
}

@Composable
private fun googleAccountCardLambda1(
  state: SettingsViewState.GoogleAccount,
  scope: RowScope,
) {
  (state as? SettingsViewState.GoogleAccount.LoggedIn)?.email?.let {
    // Only a LoggedIn state shows an email line. The other states leave this slot empty.
    SecondaryText(it, Modifier.padding(bottom = 1.unit))
  }
}
