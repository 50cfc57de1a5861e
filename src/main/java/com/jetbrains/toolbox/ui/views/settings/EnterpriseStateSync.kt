package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

fun syncEnterpriseState(
  accountsState: SettingsViewState.Accounts,
  stateCopy: MutableState<SettingsViewState.Enterprise?>
) {
  // sync up state
  if (stateCopy.value == null && accountsState.enterprise != null) {
    // take it if it was not available initially
    stateCopy.value = accountsState.enterprise
  }
  // Once the incoming enterprise has an account, it overwrites the copy every time. Without one,
  // the copy keeps its first non-null value.
  if (accountsState.enterprise?.account != null) {
    stateCopy.value = accountsState.enterprise
  }
}
